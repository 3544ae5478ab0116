/*
 * Base for the drawers that render the widget UI in each capture state. The constructor stores the
 * resource manager, modes and flags for subclasses. Subclasses supply state handling, view ids,
 * canvas sizing, the expected face region and validation of an extraction result, while draw and
 * getLayout default to doing nothing and returning null.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;

public abstract class FPhiWidgetDrawerAbstract {
    protected WidgetResourceManager rm;
    protected WidgetMode widgetMode;
    protected WidgetLivenessMode livenessMode;
    protected boolean QRFlag;
    protected boolean TutorialFlag;

    public FPhiWidgetDrawerAbstract(WidgetResourceManager _rm, WidgetMode _widgetMode, WidgetLivenessMode _livenessMode, boolean _QRFlag, boolean _TutorialFlag) {
        rm = _rm;
        widgetMode = _widgetMode;
        livenessMode = _livenessMode;
        QRFlag = _QRFlag;
        TutorialFlag = _TutorialFlag;
    }

    public abstract void setState(String value, String contextJSON);

    public void draw(Canvas canvas, RectF facePos, String value, String contextJSON, String contextBG, float alpha, float _direction, String userTag, HashMap<String, Object> params) {

    }

    public RectF getLayout(String value, String contextJSON, String contextBG, float alpha, float _direction, String userTag, HashMap<String, Object> params) {
        return null;
    }

    /**
     * get the factor by which the camera's imagery has been scaled to fit the screen
     */
    public float getCameraZoom(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
        // Picks the smaller scale so the whole frame fits inside the view. For example, a 1280x720
        // frame in a 1080x1920 view gives min(0.84375, 2.667) = 0.84375.
        return Math.min((float)viewWidth / (float)frameWidth, (float)viewHeight / (float)frameHeight);
    }
    public abstract Rect getExpectedFaceRegion(int width, int height);
    public abstract String getViewIdFromState(String state);
    public abstract void setCanvasSize(Context context, float width, float height);
    public abstract boolean isValidExtractionResult(Rect resultRect, Point p1, Point p2, WidgetMode widgetMode);
}

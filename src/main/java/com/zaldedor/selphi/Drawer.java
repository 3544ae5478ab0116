/*
 * Draws the capture overlay on each redraw. It draws the guide oval (white, or red when there is a
 * warning), the instruction text for the current view, a head-move direction in the liveness move
 * states, and the warning text at the bottom. setState stores the state name that decides which of
 * these parts appear. setCanvasSize must run before drawing, because it sizes the text and the
 * oval's stroke. All texts are looked up in the resource bundle, and a key the bundle lacks draws
 * nothing.
 */
package com.zaldedor.selphi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zaldedor.fphiwidgetcore.FPhiWidgetDrawerAbstract;
import com.zaldedor.fphiwidgetcore.WidgetLivenessMode;
import com.zaldedor.fphiwidgetcore.WidgetMode;
import com.zaldedor.fphiwidgetcore.WidgetResourceManager;

import java.util.HashMap;

/**
 * Paints the capture overlay: the guide oval the face goes in, the instruction of the current view
 * and, when the face is off, a warning, with the texts of the resource bundle.
 */
public class Drawer extends FPhiWidgetDrawerAbstract {
    /** The bundle's keys of the ways to move the head, by direction: 0 up, 90 right, 180 down, 270 left. */
    private static final String[] DIRECTIONS = {"DirectionUp", "DirectionRight", "DirectionDown", "DirectionLeft"};
    /**
     * A stroke-style paint, so the oval is an outline and the camera image shows through it.
     */
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private String state = "";

    public Drawer(WidgetResourceManager rm, WidgetMode widgetMode, WidgetLivenessMode livenessMode, boolean QRFlag, boolean tutorialFlag) {
        super(rm, widgetMode, livenessMode, QRFlag, tutorialFlag);
        guidePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A translucent black band behind each text line.
        bandPaint.setColor(Color.argb(160, 0, 0, 0));
    }

    @Override
    public void setState(String value, String contextJSON) {
        state = value;
    }

    /**
     * The warning, if any, comes in params under "warning". Tutorial and QR steps show no guide. The
     * move steps show the way to move the head when _direction is not -1.
     */
    @Override
    public void draw(Canvas canvas, RectF facePos, String value, String contextJSON, String contextBG, float alpha, float _direction, String userTag, HashMap<String, Object> params) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        String warning = params == null ? null : (String) params.get("warning");
        // States whose names start with "UCTutorial" or "UCQR" show no oval.
        if (!state.startsWith("UCTutorial") && !state.startsWith("UCQR")) {
            guidePaint.setColor(warning == null ? Color.WHITE : Color.RED);
            canvas.drawOval(new RectF(getExpectedFaceRegion(width, height)), guidePaint);
        }
        drawText(canvas, rm.getString(value), width / 2f, height * 0.1f);
        if (_direction != -1 && (state.equals("UCLivenessMoveStabilized") || state.equals("UCLivenessMoveDetecting"))) {
            // The angle is rounded and divided by 90 with integer division, then taken modulo 4.
            // For example, 270 gives 3 (left), 360 gives 0 (up), and 45 gives 0.
            drawText(canvas, rm.getString(DIRECTIONS[Math.round(_direction) / 90 % 4]), width / 2f, height * 0.17f);
        }
        if (warning != null) {
            drawText(canvas, rm.getString(warning), width / 2f, height * 0.9f);
        }
    }

    /** One line of text, centred on x, on a dark band that keeps it readable over the camera image. */
    private void drawText(Canvas canvas, String text, float x, float y) {
        if (text == null) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so the band runs from one descent above the top of the text down to
        // two descents below the baseline, across the full width of the canvas.
        canvas.drawRect(0, y + metrics.ascent - metrics.descent, canvas.getWidth(), y + 2 * metrics.descent, bandPaint);
        canvas.drawText(text, x, y, textPaint);
    }

    /** An upright oval in the middle of the view, a little above the centre. */
    @Override
    public Rect getExpectedFaceRegion(int width, int height) {
        // For example, a 1080×1920 view gives an oval 648 wide and min(864, 1152) = 864 tall,
        // centred at (540, 864). That makes the rect (216, 432, 864, 1296).
        int ovalWidth = width * 3 / 5;
        int ovalHeight = Math.min(ovalWidth * 4 / 3, height * 3 / 5);
        int centreX = width / 2;
        int centreY = height * 9 / 20;
        return new Rect(centreX - ovalWidth / 2, centreY - ovalHeight / 2, centreX + ovalWidth / 2, centreY + ovalHeight / 2);
    }

    /** The view of a state is its name without the "UC" prefix; the bundle keys its text by it. */
    @Override
    public String getViewIdFromState(String state) {
        // For example, "UCQR" becomes "QR", and a name without the prefix is used as it is.
        return state.startsWith("UC") ? state.substring(2) : state;
    }

    @Override
    public void setCanvasSize(Context context, float width, float height) {
        float density = context.getResources().getDisplayMetrics().density;
        // The text size is 20 dp, capped at one eighteenth of the width. At density 3 and width
        // 1080, both give 60 px.
        textPaint.setTextSize(Math.min(20 * density, width / 18));
        guidePaint.setStrokeWidth(4 * density);
    }

    @Override
    public boolean isValidExtractionResult(Rect resultRect, Point p1, Point p2, WidgetMode widgetMode) {
        // An extraction counts only when the rect is non-empty and holds both points.
        return !resultRect.isEmpty() && resultRect.contains(p1.x, p1.y) && resultRect.contains(p2.x, p2.y);
    }
}

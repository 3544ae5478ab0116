/*
 * Starting state of the widget: it keeps the screen on, reads the passive mode flag, and zeroes
 * the statistics and both status histories before any attempt.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Initial state.
 * Keeps the screen on and resets the widget statistics.
 */
public class WidgetStateUCNothing implements IWidgetState{

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String _fromState) {
        widget.sendEvent("StateChange", _fromState);

        ((Activity)widget.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String prmIsPassiveMode = widget.getConfiguration().getParam("isPassive");
        // Only the exact value "y" enables passive mode; a missing parameter leaves it off.
        widget.isPassiveMode = (prmIsPassiveMode != null && prmIsPassiveMode.equals("y"));

        // Both histories have 50 slots, matching the 0 to 49 bounds checked where they are
        // incremented.
        for(int i=0; i<50; i++){
            widget.faceStabilizedStatusHistory[i] = 0;
        }

        for(int i=0; i<50; i++){
            widget.livenessMoveStatusHistory[i] = 0;
        }

        // Stored in seconds since the epoch, not milliseconds.
        widget.stat_date = System.currentTimeMillis() / 1000L;
        widget.stat_language = widget.RM.getLanguage();
        widget.stat_success_attemps = 0;
        widget.stat_fail_attemps = 0;
        widget.stat_final_status = "";
        widget.stat_attempt_string = "";
        widget.stat_final_string = "";
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] _data, Camera _camera) {

    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas _canvas) {

    }
}

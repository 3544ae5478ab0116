/*
 * Ends the run: on entry it reports the state change and then tells the hosting activity to
 * finish. It ignores frames and draws nothing.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * End of the run: the activity reads the state's name to build its result.
 */
public class WidgetStateUCFinish implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
        // The event goes out before onFinish, so the listener learns of the change before the
        // activity closes.
        widget.listener.onFinish();
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}

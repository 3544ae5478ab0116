/*
 * Second registration tutorial step that, after its entry event, waits on camera frames and draws
 * nothing; once isTimeout reports that stateTime is past 30f, it sends "Timer" to the graph rather
 * than "Timeout".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialRegister2 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        // Entering reports the state change with the state it came from.
        widget.sendEvent("StateChange", fromState);
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if(widget.isTimeout(widget.stateTime, 30f)) {
            widget.graph.sendMessage("Timer");
        }
    }
}

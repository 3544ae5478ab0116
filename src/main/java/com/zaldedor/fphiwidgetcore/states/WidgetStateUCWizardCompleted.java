/*
 * Holds the completion step for a fixed time: entering stores actualTime as the start, and each
 * camera frame sends "VideoFinished" to the graph once actualTimeCamera is more than 2700 past
 * that start.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCWizardCompleted implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.clockWizardCompleted = widget.actualTime;
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if ((widget.actualTimeCamera - widget.clockWizardCompleted) > 2700) {
            widget.graph.sendMessage("VideoFinished");
        }
    }
}

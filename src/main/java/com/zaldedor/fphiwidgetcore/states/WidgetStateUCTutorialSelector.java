/*
 * Picks which tutorial to show and does all its work on entry: it sets the widget brightness, then
 * sends the graph one message chosen from the widget's mode and liveness mode. Drawing and camera
 * frames do nothing here.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetMode;

public class WidgetStateUCTutorialSelector implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.setBrightness(-1f);

        // Register mode always gets the register tutorial, whatever the liveness mode is.
        if(widget.mode == WidgetMode.Register) {
            widget.graph.sendMessage("TutorialRegister");
        }
        else {
            switch (widget.livenessMode) {
                case LIVENESS_NONE:
                    widget.graph.sendMessage("TutorialNone");
                    break;
                case LIVENESS_BLINK:
                    widget.graph.sendMessage("TutorialBlink");
                    break;
                case LIVENESS_MOVE:
                    widget.graph.sendMessage("TutorialMove");
                    break;
                // Any liveness mode other than none, blink or move gets "Error" instead of a
                // tutorial.
                default:
                    widget.graph.sendMessage("Error");
                    break;
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
    }
}

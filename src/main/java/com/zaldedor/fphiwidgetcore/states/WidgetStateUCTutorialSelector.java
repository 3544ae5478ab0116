package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetMode;

/**
 * Routing state that picks a tutorial branch on entry and never acts on frames.
 */
public class WidgetStateUCTutorialSelector implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview context, String event) {
        context.setBrightness(-1f);

        // Register mode wins over any liveness mode.
        if(context.mode == WidgetMode.Register) {
            context.graph.sendMessage("TutorialRegister");
        }
        else {
            switch (context.livenessMode) {
                case LIVENESS_NONE:
                    context.graph.sendMessage("TutorialNone");
                    break;
                case LIVENESS_BLINK:
                    context.graph.sendMessage("TutorialBlink");
                    break;
                case LIVENESS_MOVE:
                    context.graph.sendMessage("TutorialMove");
                    break;
                // Any liveness mode without its own tutorial routes to "Error".
                default:
                    context.graph.sendMessage("Error");
                    break;
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview context, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview context, byte[] data, Camera camera) {
    }
}

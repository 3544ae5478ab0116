/*
 * Collects frames for blink liveness after a start delay. The widget's liveness timer decides
 * which frame times are accepted. When the timer is full, its evaluation is stored, it is reset,
 * and the graph is notified.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.imaging.ImageFormat;

public class WidgetStateUCLivenessDetectionStep2 implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String origin) {
        widget.clockLivenessStep2 = widget.actualTime;
        widget.livenessImages.clear();
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        long time = (int) (widget.actualTimeCamera - widget.clockLivenessStep2);
        if (time > widget.livenessStep2StartTime) {
            // add reports whether this time is accepted. Only accepted frames are wrapped as NV21
            // ExtractParams.
            if (widget._livenessTimer.add((int) time)) {
                widget.livenessImages.add(new ExtractParams(data, null,
                    time,
                    widget.rotationCamera,
                    widget.mPreviewSize.width,
                    widget.mPreviewSize.height,
                    ImageFormat.YUV_NV21));
            }
            if (widget._livenessTimer.isFull()) {
                // The evaluation is saved before reset clears the timer, so the graph can read it
                // after LivenessTimerFull.
                widget._livenessTimerDiagnostic = widget._livenessTimer.evaluate();
                widget._livenessTimer.reset();
                widget.graph.sendMessage("LivenessTimerFull");
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}

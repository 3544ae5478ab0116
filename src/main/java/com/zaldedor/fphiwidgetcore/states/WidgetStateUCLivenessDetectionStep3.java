/*
 * Decides blink liveness from the collected images on a background thread. livenessCalculating
 * keeps a second thread from starting while one runs. After a retry, a nonzero
 * clockLivenessStep3_finish blocks new threads until onEnterState resets it to 0. Failures add a
 * penalty to livenessActualRetrain: for example, with livenessTotalRetrains 3 and a penalty of 1,
 * the first two failures send EyeDetectionNeeded, and the third reaches 3, is not below 3, and
 * sends AuthenticationFinished.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.LivenessResult;

public class WidgetStateUCLivenessDetectionStep3 implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String origin) {
        widget.clockLivenessStep3_finish = 0L;
    }

    @Override
    public void onNewFrame(final FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if (!widget.livenessCalculating && widget.clockLivenessStep3_finish == 0) {
            widget.livenessCalculating = true;
            widget.threadLiveness = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no collected images or no lastImage, no message is sent and the
                        // thread only clears the flag.
                        if(widget.livenessImages.size() > 0 && widget.lastImage != null) {
                            byte[][] imagesData = new byte[widget.livenessImages.size()][];
                            for (int i = 0; i < widget.livenessImages.size(); i++) {
                                // Each image is normalized in place before its data is collected.
                                widget.livenessImages.get(i).normalize(widget.getContext());
                                imagesData[i] = widget.livenessImages.get(i).getExtractImageData();
                            }

                            LivenessResult result = new LivenessResult();
                            // The diagnostic is kept on the widget for later result building.
                            widget.resultLivenessDiagnostic = result.getLivenessDiagnostic();

                            if(result.getLivenessDiagnostic() == LivenessDiagnostic.LivenessDetected) {
                                widget.graph.sendMessage("AuthenticationFinished");
                            } else {
                                widget.livenessActualRetrain += result.getPenalty();
                                if (widget.livenessActualRetrain < widget.livenessTotalRetrains) {
                                    // Doing again
                                    widget.clockLivenessStep3_finish = widget.actualTimeCamera;
                                    widget.graph.sendMessage("EyeDetectionNeeded");
                                } else {
                                    widget.graph.sendMessage("AuthenticationFinished");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared after any outcome, including an exception.
                    widget.livenessCalculating = false;
                }
            });
            widget.threadLiveness.start();
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}

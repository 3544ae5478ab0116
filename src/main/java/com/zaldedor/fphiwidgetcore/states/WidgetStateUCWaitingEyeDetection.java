/*
 * Waits for a valid face with visible eyes, timing itself from the entry time. Each camera frame
 * either times out, is skipped inside a waiting window, resets the blink liveness when a detection
 * is too old, or runs the extractor. The first in-bounds face stores the eye height and the
 * detection time. Once livenessStep3Time has passed since that detection, it sends "Timer".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCWaitingEyeDetection implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        // Start of the wait; every window below measures actualTimeCamera against it.
        widget.clockEyeDetection = widget.actualTime;
        // -1 means no valid face yet; any value of 0 or more is the System.currentTimeMillis() of
        // the first valid detection.
        widget.clockEyeDetectionDetected = -1;
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        /*Si se ha estado en este estado mas de 10s*/
        if ((widget.actualTimeCamera - widget.clockEyeDetection) > 10000) {
            widget.graph.sendMessage("Timeout");

        // Skip the frame while still waiting for the first detection inside the initial window
        } else if (!(((widget.actualTimeCamera - widget.clockEyeDetection) > 1000 && widget.clockEyeDetectionDetected < 0 && (widget.actualTimeCamera - widget.clockEyeDetection) < (widget.livenessStep1Time + 1000)) )) {
            // With livenessStep1Time 2000, an undetected frame at 500 runs detection, at 1500 is
            // skipped and at 3500 runs again; a face found at 500 leads to ResetLivenessBlink on
            // any frame past 3000.
            if ((widget.actualTimeCamera - widget.clockEyeDetection) > (widget.livenessStep1Time + 1000) && widget.clockEyeDetectionDetected >= 0) {
                widget.graph.sendMessage("ResetLivenessBlink");
            } else {
                // Detection runs only until the first valid face; after that, frames only check
                // the timer below.
                if (widget.clockEyeDetectionDetected < 0) {
                    try {
                        // Kept on the widget so the later size and rotation reads match the frame
                        // that was detected.
                        widget.threadExtractingImage = new ExtractParams(widget.getContext(),
                                data,
                                widget.actualTimeCamera - widget.clockEyeDetection,
                                widget.rotationCamera,
                                widget.mPreviewSize.width,
                                widget.mPreviewSize.height);


                        ExtractionResult[] faces = widget.extractor.detect(widget.threadExtractingImage.getFormat(),
                                widget.threadExtractingImage.getExtractImageData(),
                                widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight(), widget.threadExtractingImage.getExtractRotation());

                        if (faces != null && faces.length > 0) {
                            // Only the first face returned is examined; any others are ignored.
                            final ExtractionResult face = faces[0];

                            if (face.getSampleDiagnostic() == SampleDiagnostic.Ok) {
                                Rect imageRect = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
                                final Point leftEye = new Point(face.getLeftEye().x, face.getLeftEye().y);
                                final Point rightEye = new Point(face.getRightEye().x, face.getRightEye().y);
                                // The left eye is mapped to screen coordinates as a 2x2 rectangle,
                                // whose top edge becomes eyesYLevel below.
                                Rect leftEyeRect = widget.fromCameraToScreen(new Rect(leftEye.x, leftEye.y, leftEye.x + 2, leftEye.y + 2), imageRect, widget.threadExtractingImage.getExtractRotation());

                                // A face the drawer rejects for the current mode leaves the
                                // detection time unset, so the next processed frame tries again.
                                widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(face.getFace(), leftEye, rightEye, widget.mode);

                                if (!widget.faceOutOfBounds) {
                                    widget.eyesYLevel = leftEyeRect.top;
                                    if (widget.clockEyeDetectionDetected < 0) {
                                        widget.clockEyeDetectionDetected = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    } catch (ExtractorException e) {
                        // Extraction failures are only printed; the frame counts as no detection,
                        // and a later frame retries.
                        e.printStackTrace();
                    } catch (ImagingException e) {
                        e.printStackTrace();
                    }
                }

                // Also runs on the frame that just found the face; with livenessStep3Time 1500,
                // "Timer" goes out on the first frame more than 1500 ms of wall-clock time after
                // detection.
                if (widget.clockEyeDetectionDetected >= 0 && (System.currentTimeMillis() - widget.clockEyeDetectionDetected) > widget.livenessStep3Time) {
                    widget.graph.sendMessage("Timer");
                }
            }
        }
    }
}

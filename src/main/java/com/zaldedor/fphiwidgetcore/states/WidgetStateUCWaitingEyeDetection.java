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
    public void onEnterState(FPhiWidgetPreview context, String event) {
        // Elapsed times below are measured from here; -1 marks that no valid eye detection has
        // happened yet.
        context.clockEyeDetection = context.actualTime;
        context.clockEyeDetectionDetected = -1;
    }

    @Override
    public void onDraw(FPhiWidgetPreview context, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview context, byte[] data, Camera camera) {
        /*Si se ha estado en este estado mas de 10s*/
        if ((context.actualTimeCamera - context.clockEyeDetection) > 10000) {
            context.graph.sendMessage("Timeout");

        // Skip the frame while still waiting for the first detection inside the initial window
        } else if (!(((context.actualTimeCamera - context.clockEyeDetection) > 1000 && context.clockEyeDetectionDetected < 0 && (context.actualTimeCamera - context.clockEyeDetection) < (context.livenessStep1Time + 1000)) )) {
            // After a detection, reaching livenessStep1Time + 1000 ms restarts the blink sequence.
            if ((context.actualTimeCamera - context.clockEyeDetection) > (context.livenessStep1Time + 1000) && context.clockEyeDetectionDetected >= 0) {
                context.graph.sendMessage("ResetLivenessBlink");
            } else {
                if (context.clockEyeDetectionDetected < 0) {
                    try {
                        // Kept on the context so the later size and rotation reads match the frame
                        // that was detected.
                        context.threadExtractingImage = new ExtractParams(context.getContext(),
                                data,
                                context.actualTimeCamera - context.clockEyeDetection,
                                context.rotationCamera,
                                context.mPreviewSize.width,
                                context.mPreviewSize.height);


                        ExtractionResult[] faces = context.extractor.detect(context.threadExtractingImage.getFormat(),
                                context.threadExtractingImage.getExtractImageData(),
                                context.threadExtractingImage.getWidth(), context.threadExtractingImage.getHeight(), context.threadExtractingImage.getExtractRotation());

                        if (faces != null && faces.length > 0) {
                            final ExtractionResult face = faces[0];

                            if (face.getSampleDiagnostic() == SampleDiagnostic.Ok) {
                                Rect imageRect = new Rect(0, 0, context.threadExtractingImage.getWidth(), context.threadExtractingImage.getHeight());
                                final Point leftEye = new Point(face.getLeftEye().x, face.getLeftEye().y);
                                final Point rightEye = new Point(face.getRightEye().x, face.getRightEye().y);
                                // A 2x2 box is mapped only to turn the eye point into screen
                                // space; just its top is used.
                                Rect leftEyeRect = context.fromCameraToScreen(new Rect(leftEye.x, leftEye.y, leftEye.x + 2, leftEye.y + 2), imageRect, context.threadExtractingImage.getExtractRotation());

                                // Only updated when the diagnostic is Ok; otherwise the previous
                                // value stays.
                                context.faceOutOfBounds = !context.drawer.isValidExtractionResult(face.getFace(), leftEye, rightEye, context.mode);

                                if (!context.faceOutOfBounds) {
                                    context.eyesYLevel = leftEyeRect.top;
                                    if (context.clockEyeDetectionDetected < 0) {
                                        context.clockEyeDetectionDetected = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    } catch (ExtractorException e) {
                        e.printStackTrace();
                    } catch (ImagingException e) {
                        e.printStackTrace();
                    }
                }

                // Uses the wall clock the detection was stamped with, not the camera clock.
                // "Timer" is resent every frame once livenessStep3Time ms have passed since the
                // first valid detection.
                if (context.clockEyeDetectionDetected >= 0 && (System.currentTimeMillis() - context.clockEyeDetectionDetected) > context.livenessStep3Time) {
                    context.graph.sendMessage("Timer");
                }
            }
        }
    }
}

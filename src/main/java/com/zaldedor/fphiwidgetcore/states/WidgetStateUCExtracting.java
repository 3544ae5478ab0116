/*
 * Runs the face-extraction phase of the widget's state graph. On entry it resets clocks and face
 * flags. It then either asks the graph for stabilization, or sets up the extractor stream and
 * starts a worker thread. The camera thread (onNewFrame) and the worker share one frame slot,
 * threadExtractingImage: a frame is posted only while the slot is null, and the worker clears it
 * after processing. The worker writes the face position, distance flags and good frames into
 * fields of the widget. onNewFrame ends the phase with Timeout after 20 s, or once the extraction
 * duration is used up, sending a message chosen by mode and liveness mode.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;
import com.zaldedor.fphiwidgetcore.WidgetLivenessMode;
import com.zaldedor.fphiwidgetcore.WidgetMode;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCExtracting implements IWidgetState {
    @Override
    public void onEnterState(final FPhiWidgetPreview widget, String origin) {
        widget.setBrightness(1.0f);

        // clockExtraction is the base for frame timestamps in onNewFrame. clockExtractionGlobal,
        // taken from actualTime, drives the 20 s timeout. clockShowWarning starts now and is
        // refreshed on each in-bounds detection.
        widget.clockExtraction = System.currentTimeMillis();
        widget.clockExtractionGlobal = widget.actualTime;
        widget.clockShowWarning = widget.clockExtraction;

        widget.graphicalScoreMax = 0;
        // The face counts as out of bounds until the worker finds a valid one. isEmulator stays
        // false until a NotRated diagnostic arrives.
        widget.faceOutOfBounds = true;
        widget.isEmulator = false;
        widget.firstDetectionPerformed = false;

        // When stabilization is required first, the graph is told to switch, and no extractor or
        // worker is set up in this call.
        if(widget.stabilizationMode && !widget.faceStabilized){
            widget.graph.sendMessage("SetStabilizationMode");
        }else {
            try {
                // stopStreamExtraction runs before initStreamExtractionSmart, so any stream left
                // from a previous run ends before the new options take effect.
                if (widget.extractionDuration > 0) {
                    widget.generateExtractor();
                    ExtractionOptions options = widget.initializeExtractionOptions(widget.mode,
                            widget.livenessMode,
                            widget.userTags, 
                            widget.getConfiguration().isTemplateRawOptimized(),
                            widget.mPreviewSize
                            );
                    widget.extractor.stopStreamExtraction();
                    widget.extractor.initStreamExtractionSmart(options);
                }
            } catch (ExtractorException e) {
                // An extractor setup failure ends the run with an error, and no worker is created.
                e.printStackTrace();
                widget.throwError(WidgetExceptionType.UnexpectedError, e.getMessage());
                return;
            }
            // Cleared so that results holds only frames saved during this run.
            widget.results.clear();
            widget.extractionTimePartial = 0;

            // The flags are reset before the worker exists. A null slot means the worker is idle
            // and onNewFrame may post a frame.
            widget.threadExtractingMustFinish = false;
            widget.threadExtractingImage = null;
            widget.threadExtracting = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls the slot until told to finish, sleeping 1 ms whenever the slot is
                    // empty.
                    while (!widget.threadExtractingMustFinish) {
                        if (null != widget.threadExtractingImage) {
                            try {
                                long startExtractPatterns = System.nanoTime();
                                ExtractionResult extractionResult = widget.extractor.extractNextSmart(
                                        widget.threadExtractingImage.getFormat(),
                                        widget.threadExtractingImage.getExtractImageData(),
                                        widget.threadExtractingImage.getWidth(),
                                        widget.threadExtractingImage.getHeight(),
                                        widget.threadExtractingImage.getExtractRotation());

                                // Extraction-rate estimate. Once more than 500 ms have passed
                                // since fpseTime, the rate is count / elapsed seconds: for
                                // example, 6 extractions over 600 ms gives 6 / 0.6 = 10. The count
                                // then restarts at 1.
                                widget.fpseCount++;
                                if(widget.actualTime - widget.fpseTime > 500) {
                                    widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000.0f);
                                    widget.fpseCount = 1;
                                    widget.fpseTime = widget.actualTime;
                                }

                                SampleDiagnostic sampleDiagnostic = extractionResult.getSampleDiagnostic();

                                // A NotRated diagnostic sets isEmulator. Because only onEnterState
                                // clears that flag, every later result in this state takes the
                                // else branch and leaves the face out of bounds.
                                if (!widget.isEmulator && sampleDiagnostic != SampleDiagnostic.NotRated) {
                                    if (sampleDiagnostic == SampleDiagnostic.FaceTooClose) {
                                        widget.faceTooFar = false;
                                        widget.faceTooClose = true;
                                        widget.faceOutOfBounds = true;
                                    } else if (sampleDiagnostic == SampleDiagnostic.FaceTooFar) {
                                        widget.faceTooFar = true;
                                        widget.faceTooClose = false;
                                        widget.faceOutOfBounds = true;
                                    } else if (sampleDiagnostic == SampleDiagnostic.Ok && extractionResult.getValidPatterns() > 0) {
                                        // Elapsed nanoseconds divided by 1,000,000 gives
                                        // milliseconds.
                                        widget.lastExtractionTime = (System.nanoTime() - startExtractPatterns) / 1000000L;

                                        Point leftEye = new Point(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y);
                                        Point rightEye = new Point(extractionResult.getRightEye().x, extractionResult.getRightEye().y);

                                        // The drawer decides whether the face box and both eyes
                                        // fall inside the valid region for the current mode.
                                        widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(extractionResult.getFace(), leftEye, rightEye, widget.mode);

                                        if (!widget.faceOutOfBounds) {
                                            widget.facePitch = extractionResult.getPitch();
                                            widget.faceYaw = extractionResult.getYaw();
                                            widget.faceTooFar = false;
                                            widget.faceTooClose = false;
                                            widget.clockShowWarning = System.currentTimeMillis();
                                            widget.firstDetectionPerformed = true;

                                            if(widget.threadExtractingImage == null) {
                                                return;
                                            }

                                            // The image bounds are needed to rotate camera
                                            // coordinates by the frame's extract rotation.
                                            // lastFace stays in rotated camera space, while
                                            // lastFaceInScreen is in screen space.
                                            Rect imageSize = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
                                            widget.lastFace = widget.rotateRect(extractionResult.getFace(),
                                                    imageSize,
                                                    widget.threadExtractingImage.getExtractRotation());
                                            widget.lastFaceInScreen.set(widget.fromCameraToScreen(extractionResult.getFace(), imageSize, widget.threadExtractingImage.getExtractRotation()));
                                            widget.threadExtractingImage.setExtractionResult(extractionResult);
                                            widget.lastImage = widget.threadExtractingImage;
                                            // The frame, now carrying its ExtractionResult, is
                                            // stored in results.
                                            widget.saveImageToResults(widget.results, widget.threadExtractingImage, 5);

                                            // Show eyes level in screen
                                            Rect auxRect = new Rect(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y,
                                                    extractionResult.getLeftEye().x + 2,extractionResult.getLeftEye().y + 2);
                                            Rect auxRectScreen = widget.fromCameraToScreen(auxRect, imageSize, widget.threadExtractingImage.getExtractRotation());

                                            widget.eyesYLevel = auxRectScreen.top;

                                            // Eye positions in screen space are computed only in
                                            // debug mode.
                                            if(widget.debug) {
                                                if(widget.lastImage.getExtractionResult() != null) {
                                                    widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(),
                                                            imageSize, widget.lastImage.getExtractRotation());
                                                    widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(),
                                                            imageSize, widget.lastImage.getExtractRotation());
                                                }
                                            }
                                        }
                                    } else {
                                        widget.faceOutOfBounds = true;
                                    }
                                } else {
                                    widget.isEmulator = true;
                                    widget.faceOutOfBounds = true;
                                }
                            } catch (ExtractorException e) {
                                // A failing frame is logged and dropped. The loop keeps running.
                                e.printStackTrace();
                            } catch (ImagingException e) {
                                e.printStackTrace();
                            }
                            // Emptying the slot lets onNewFrame post the next frame.
                            widget.threadExtractingImage = null;
                        } else {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The stream is stopped on the worker thread after the loop exits.
                    try {
                        widget.extractor.stopStreamExtraction();
                    } catch (ExtractorException e) {
                        e.printStackTrace();
                    }
                }
            });


            // The StateChange event and the worker start only when there is an extraction duration
            // to run.
            if (widget.extractionDuration > 0) {
                widget.sendEvent("StateChange", origin);
                widget.threadExtracting.start();

            }
        }
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // If more than 20,000 ms have passed since entering the state, the timeout takes priority
        // over extraction.
        if (widget.actualTimeCamera - widget.clockExtractionGlobal > 20000) {
            widget.graph.sendMessage("Timeout");
        } else {

            // Recording check mode and start it
            if(!widget.recording) {
                String videoFilename = widget.getConfiguration().getVideoFilename();
                if(videoFilename != null && !videoFilename.equals("")) {
                    widget.startRecording();
                }
            }

            long time = widget.actualTimeCamera - widget.clockExtraction;
            if (widget.extractionDuration != 0 && widget.extractionTimePartial <= widget.extractionDuration) {
                // Frames that arrive while the worker is busy are dropped. For example, if one
                // extraction takes 80 ms at 30 fps, roughly two of every three frames are skipped.
                if (null == widget.threadExtractingImage) {
                    widget.threadExtractingImage = new ExtractParams(widget.getContext(), data, time, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);
                }
            } else {
                // The worker is told to stop. The message is RegistrationFinished in Register
                // mode, otherwise the blink or move liveness message, and otherwise
                // AuthenticationFinished.
                widget.threadExtractingMustFinish = true;
                if (widget.mode == WidgetMode.Register) {
                    widget.graph.sendMessage("RegistrationFinished");
                } else if (widget.livenessMode == WidgetLivenessMode.LIVENESS_BLINK) {
                    widget.graph.sendMessage("SetLivenessBlink");
                } else if (widget.livenessMode == WidgetLivenessMode.LIVENESS_MOVE) {
                    widget.graph.sendMessage("SetLivenessMove");
                } else {
                    widget.graph.sendMessage("AuthenticationFinished");
                }
            }
        }
    }

    /**
     * Samples the first m = length * 4 / 6 bytes every m / subdivisions bytes. For example, a
     * length of 600 gives m = 400, and 4 subdivisions give samples at 0, 100, 200 and 300. Signed
     * bytes are shifted by 128, and the int sum wraps on overflow. subdivisions must not exceed m,
     * or the step is 0 and i never advances.
     */
    private int imageHash(byte []frame, int subdivisions) {
        int h = 0;
        int m = frame.length * 4/ 6;
        int sub =  m / subdivisions;
        for (int i = 0; i < m; i+=sub) {
            h += (frame[i] + 128 + 37) * (i+1) * 579571403;
        }
        return h;
    }

    /**
     * Adding 128 maps the signed bytes -128..127 onto bins 0..255. Dividing by m makes the bins
     * sum to 1. For an empty frame m is 0, and every bin becomes 0/0, NaN.
     */
    private float[] imageHistogram(byte []frame) {
        // First 2/3 bytes are grayscale
        int m = frame.length * 4 / 6;
        float []histogram = new float[256];
        for (int i = 0; i < 256; i++) {
            histogram[i] = 0.0f;
        }
        for (int i = 0; i < m; i++) {
            histogram[frame[i] + 128] += 1.0f;
        }
        for (int i = 0; i < 256; i++) {
            histogram[i] /= m;
        }
        return histogram;
    }

    @Override
    public void onDraw(final FPhiWidgetPreview widget, Canvas canvas) {

    }
}

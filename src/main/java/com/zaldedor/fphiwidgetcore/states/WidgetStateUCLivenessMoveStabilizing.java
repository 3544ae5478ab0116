/*
 * Waits for a stable face before a movement-liveness attempt. Entering clears the per-attempt
 * statistics, flags and stored results, builds a new extractor and starts its stabilization pass
 * with freshly initialized options. Each camera frame then checks a 15 second limit. When no
 * extraction is running and the face is not yet stable, the frame goes to a background thread that
 * asks the extractor for a stabilization status. That thread updates the shared face geometry and
 * sends FaceStabilized or StabilizationError to the graph, and livenessProcessing keeps at most
 * one such thread running.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImagingException;

/**
 * Estado en el que se estabiliza la cara antes de un intento de vivacidad por movimiento.<br/>
 * Si la cara se estabiliza correctamente, se pasa al siguiente estado.
 */
public class WidgetStateUCLivenessMoveStabilizing implements IWidgetState{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String _fromState) {
        widget.sendEvent("StateChange", _fromState);

        // One timestamp serves both as the warning clock and as the origin for the elapsed time
        // measured on each frame.
        widget.clockShowWarning = widget.clockLivenessMoveStabilizing = System.currentTimeMillis();

        widget.stat_attempt_stabilizing_time = -1;
        widget.stat_attempt_stabilizing_result = -1;

        widget.stat_attempt_movement_start = -1;
        widget.stat_attempt_movement_end = -1;
        widget.stat_attempt_movement_result = -1;

        // Zero is the baseline compared against on the first frame, so any first status other than
        // 0 counts as a change.
        widget.faceStabilizedStatus = 0;

        widget.faceStabilized = false;
        widget.faceStabilizedWithGlasses = false;
        // Cleared here because images logged during stabilization are added to this same list.
        widget.results.clear();

        widget.livenessProcessing = false;

        // The extractor must exist before its stabilization pass is started with the options built
        // on the next lines.
        widget.generateExtractor();
        //Engine extractor Initialization
        ExtractionOptions opts = widget.initializeExtractionOptions(widget.mode, widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);

        widget.extractor.initLivenessHMCCStabilization(opts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewFrame(final FPhiWidgetPreview widget, final byte[] _data, Camera _camera) {
        // Milliseconds since entry. It is negative only if the clock moved back, and such frames
        // are ignored.
        final int elapsedMillis = (int) (System.currentTimeMillis() - widget.clockLivenessMoveStabilizing);
        if(elapsedMillis < 0){
            return;
        }

        // Past 15 seconds since entry, the graph gets Timeout and no further work is done for this
        // frame.
        if (elapsedMillis > 15000){
            widget.graph.sendMessage("Timeout");
            return;
        }

        // Checked on each frame while not recording; recording starts only if a non-empty video
        // file name is configured.
        if(!widget.recording){
            String recordFilename = widget.getConfiguration().getVideoFilename();
            if(recordFilename != null && !recordFilename.equals("")) {
                widget.startRecording();
            }
        }

        // Updated every frame, so the stored stabilizing time is the elapsed time of the latest
        // frame seen in this state.
        widget.stat_attempt_stabilizing_time = elapsedMillis;

        // The flag is set before the thread starts, so frames arriving meanwhile are skipped; the
        // thread clears it on the early return, after the caught exceptions and at its normal end.
        if(!widget.livenessProcessing && !widget.faceStabilized){
            widget.livenessProcessing = true;

            new Thread(new Runnable() {
                public void run() {
                    widget.fpseCount++;
                    if (widget.actualTime - widget.fpseTime > 500) {
                        widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000f);
                        widget.fpseCount = 1;
                        widget.fpseTime = widget.actualTime;
                    }

                    try {
                        // The frame bytes and elapsed time are wrapped with the current rotation
                        // and preview size; the extractor takes its format, data, size and
                        // rotation from this wrapper.
                        widget.threadExtractingImage = new ExtractParams(widget.getContext(), _data, elapsedMillis, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);

                        long initExtractionTime = System.currentTimeMillis();
                        ExtractionResult result =
                                widget.extractor.nextLivenessHMCCStabilization(widget.threadExtractingImage.getFormat(), widget.threadExtractingImage.getExtractImageData(), widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight(), widget.threadExtractingImage.getExtractRotation(), elapsedMillis);

                        long actualExtractionTime = System.currentTimeMillis() - initExtractionTime;

                        // Reset for each frame so that the flag reflects only the latest
                        // extraction; a frame with no face leaves it false.
                        widget.faceOutOfBounds = false;
                        if(result.getFaceAvailable()) {
                            widget.lastExtractionTime = actualExtractionTime;
                            widget.facePitch = result.getPitch();
                            widget.faceYaw = result.getYaw();

                            if (widget.threadExtractingImage == null) {
                                widget.livenessProcessing = false;
                                return;
                            }

                            widget.threadExtractingImage.setExtractionResult(result);

                            widget.lastImage = widget.threadExtractingImage;
                            Rect tempImageRect = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());

                            // The face box is kept both in rotated camera coordinates and in
                            // screen coordinates, using the full image as the reference rectangle.
                            widget.lastFace = widget.rotateRect(result.getFace(), tempImageRect, widget.threadExtractingImage.getExtractRotation());
                            widget.lastFaceInScreen.set(widget.fromCameraToScreen(result.getFace(), tempImageRect, widget.threadExtractingImage.getExtractRotation()));

                            Point leftEye = new Point(result.getLeftEye().x, result.getLeftEye().y);
                            Point rightEye = new Point(result.getRightEye().x, result.getRightEye().y);
                            // The drawer decides whether the face box and eye positions fit the
                            // current mode; when they do not, the stabilizing result is recorded
                            // as -1 and no status is read.
                            widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(result.getFace(), leftEye, rightEye, widget.mode);

                            if(widget.faceOutOfBounds) {
                                widget.stat_attempt_stabilizing_result = -1;
                                Log.v("FPhiWidget", "STABILIZING(OUT_OF_BOUNDS)...(" + actualExtractionTime + "ms)");
                            } else {
                                widget.clockShowWarning = System.currentTimeMillis();

                                // The eye distance is the Euclidean length between the two eye
                                // points; for example, eyes 30 apart in x and 40 apart in y give
                                // 50.
                                if (widget.debug && widget.lastImage.getExtractionResult() != null) {
                                    float diffX = widget.lastImage.getExtractionResult().getRightEye().x - widget.lastImage.getExtractionResult().getLeftEye().x;
                                    float diffY = widget.lastImage.getExtractionResult().getRightEye().y - widget.lastImage.getExtractionResult().getLeftEye().y;
                                    widget.eyesDistance = (int) Math.sqrt(diffX * diffX + diffY * diffY);

                                    widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), tempImageRect, widget.lastImage.getExtractRotation());
                                    widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), tempImageRect, widget.lastImage.getExtractRotation());
                                }

                                Log.v("FPhiWidget", "STABILIZING...(" + actualExtractionTime + "ms)");

                                // The previous status is kept so that the error event below fires
                                // only when the status changes.
                                widget.prevFaceStabilizedStatus = widget.faceStabilizedStatus;
                                widget.faceStabilizedStatus = result.getFaceStabilizedStatus();
                                // Statuses 9 and 10 are swapped
                                if(widget.faceStabilizedStatus == 9){
                                    widget.faceStabilizedStatus = 10;
                                } else if(widget.faceStabilizedStatus == 10){
                                    widget.faceStabilizedStatus = 9;
                                }

                                // History and stats are updated only while the widget is still in
                                // this state, because the thread can finish after a transition has
                                // happened.
                                if(widget.state.equals("UCLivenessMoveStabilizing")){
                                    if (widget.faceStabilizedStatus >= 0 && widget.faceStabilizedStatus < 50){
                                        widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]++;
                                    }
                                    widget.stat_attempt_stabilizing_result = widget.faceStabilizedStatus;
                                }

                                // 1: stabilized, 17: stabilized with glasses
                                if (widget.faceStabilizedStatus == 1 || widget.faceStabilizedStatus == 17) {
                                    if (widget.getConfiguration().isLogImages()) {
                                        widget.threadExtractingImage.setTime(0);
                                        widget.saveImageToResults(widget.results, widget.threadExtractingImage, 30);
                                    }

                                    widget.faceStabilized = true;
                                    if (widget.faceStabilizedStatus == 17) {
                                        widget.faceStabilizedWithGlasses = true;
                                    }

                                    // The message carries the extraction and liveness mode
                                    // ordinals so that the graph can choose the next state per
                                    // mode.
                                    widget.graph.sendMessage("FaceStabilized//EM" + widget.mode.ordinal() + ",LM" + widget.livenessMode.ordinal());
                                } else {
                                    // Sent for every frame that is not stable, with the status and
                                    // its count so far; only the listed statuses also raise an
                                    // event, and only once per change.
                                    widget.graph.sendMessage("StabilizationError//" + widget.faceStabilizedStatus + "," + widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]);
                                    if (widget.prevFaceStabilizedStatus != widget.faceStabilizedStatus) {
                                        switch (widget.faceStabilizedStatus) {
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 19:
                                                widget.sendEvent("StabilizationError", widget.printStabilizedStatus(widget.faceStabilizedStatus));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } else {
                            widget.stat_attempt_stabilizing_result = -1;
                            Log.v("FPhiWidget", "STABILIZING(NO_FACE)...(" + actualExtractionTime + "ms)");
                        }
                    } catch (ExtractorException e) {
                        e.printStackTrace();
                    } catch (ImagingException e) {
                        e.printStackTrace();
                    }
                    widget.livenessProcessing = false;
                }
            }).start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas _canvas) {

    }
}

/*
 * Runs the post-capture step of a movement-liveness attempt on a background thread. It walks the
 * stored liveness images not yet handled, normalizes each one and attaches a result to it. It then
 * records the diagnostic and turns it into a graph message. The loop resumes from
 * livenessMoveNextIndexToProcess and can be stopped through threadExtractingMustFinish, both
 * fields shared with the widget. A success or failure here increases the attempt counters that the
 * move end state later reads to choose between retry and finish.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;

/**
 * Estado en el que se procesan las imágenes capturadas durante el intento de vivacidad por movimiento.
 */
public class WidgetStateUCLivenessMoveProcessing implements IWidgetState{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterState(final FPhiWidgetPreview widget, String _fromState) {
        // The work runs off the caller's thread, so entering the state returns at once; results
        // reach the state machine only as graph messages.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Cleared before the loop so that a stop request left from an earlier run does
                    // not end this one; setting it to true elsewhere makes the loop return without
                    // sending any message.
                    widget.threadExtractingMustFinish = false;

                    for(int i = widget.livenessMoveNextIndexToProcess; i < widget.livenessImages.size(); i++) {
                        if(widget.threadExtractingMustFinish){
                            return;
                        }

                        widget.fpseCount++;
                        // Throughput estimate over windows longer than 500 ms, based on
                        // widget.actualTime: 10 images counted over 800 ms give 10 / 0.8 = 12.5
                        // per second, and the count then restarts at 1.
                        if(widget.actualTime - widget.fpseTime > 500){
                            widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000F);
                            widget.fpseCount = 1;
                            widget.fpseTime = widget.actualTime;
                        }

                        ExtractParams extractParams = widget.livenessImages.get(i);

                        final long start = System.currentTimeMillis();
                        extractParams.normalize(widget.getContext());

                        final long middle = System.currentTimeMillis();
                        ExtractionResult result = new ExtractionResult();
                        final long finished = System.currentTimeMillis();

                        extractParams.setExtractionResult(result);

                        if(widget.getConfiguration().isLogImages()) {
                            widget.saveImageToResults(widget.results, extractParams, 30);
                        }
                        Log.v("FPhiWidget", "Image " + widget.livenessMoveNextIndexToProcess + " PROCESSED (" + (middle - start) + " + " + (finished - middle) + " = " + (finished - start) + "ms)");
                        // Advanced per image, so a re-entry continues after the last processed
                        // image instead of repeating it.
                        widget.livenessMoveNextIndexToProcess++;
                        widget.stat_attempt_movement_end = System.currentTimeMillis();
                    }

                    ExtractionResult result = new ExtractionResult();

                    // The history array is indexed by diagnostic ordinal, and only slots 0 to 49
                    // are counted.
                    if (widget.resultLivenessDiagnostic.ordinal() >= 0 && widget.resultLivenessDiagnostic.ordinal() < 50){
                        widget.livenessMoveStatusHistory[widget.resultLivenessDiagnostic.ordinal()]++;
                    }

                    // With a forced direction the attempt is reported as finished successfully,
                    // and neither attempt counter changes.
                    if(widget.forcedLivenessDirection!=-1){
                        widget.graph.sendMessage("LivenessMoveFinished//Success");
                    } else {
                        if (widget.resultLivenessDiagnostic == LivenessDiagnostic.LivenessDetected) {
                            widget.livenessMoveActualSuccessfulAttempts++;
                            widget.livenessMoveLastAttemptSuccessful = true;

                            widget.lastImage.getExtractionResult().setTemplate(result.getTemplate());
                            widget.lastImage.getExtractionResult().setTemplateInfo(result.getTemplateInfo());
                            widget.lastImage.getExtractionResult().setTemplateRaw(result.getTemplateRaw());
                            widget.bestResult = widget.livenessImages.get(result.getLivenessImageIndex());

                            widget.graph.sendMessage("LivenessMoveSuccessfulAttempt");
                        } else {
                            widget.livenessMoveActualFailedAttempts++;
                            widget.livenessMoveLastAttemptSuccessful = false;
                            LivenessDiagnostic remapedLivenessDiagnostic = widget.resultLivenessDiagnostic;
                            // A face stabilized with glasses turns any failure into
                            // UnsuccessGlasses, which gets its own history count on top of the
                            // count for the original diagnostic.
                            if (widget.faceStabilizedWithGlasses) {
                                remapedLivenessDiagnostic = LivenessDiagnostic.UnsuccessGlasses;
                                if (remapedLivenessDiagnostic.ordinal() >= 0 && remapedLivenessDiagnostic.ordinal() < 50){
                                    widget.livenessMoveStatusHistory[remapedLivenessDiagnostic.ordinal()]++;
                                }
                            }
                            // Carries the diagnostic ordinal and how many times it has occurred,
                            // so the graph can route by repeat count; without a matching
                            // transition, the generic error message with the failure count is sent
                            // instead.
                            String attemptMessage = "LivenessMoveUnsuccessfulAttempt//" + remapedLivenessDiagnostic.ordinal() + "," + widget.livenessMoveStatusHistory[remapedLivenessDiagnostic.ordinal()];
                            if(widget.graph.hasMessageTransition(attemptMessage, true)){
                                widget.graph.sendMessage(attemptMessage);
                            } else {
                                widget.graph.sendMessage("LivenessMoveUnhandledError//" + widget.livenessMoveActualFailedAttempts);
                            }
                        }
                    }
                } catch (ExtractorException e) {
                    // Counted as a failed attempt, so the move end state retries or finishes.
                    e.printStackTrace();
                    widget.livenessMoveActualFailedAttempts++;
                    widget.graph.sendMessage("LivenessMoveUnhandledError//" + widget.livenessMoveActualFailedAttempts);
                }
            }
        });
        t.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] _data, Camera _camera) {
        widget.clockShowWarning = System.currentTimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas _canvas) {

    }
}

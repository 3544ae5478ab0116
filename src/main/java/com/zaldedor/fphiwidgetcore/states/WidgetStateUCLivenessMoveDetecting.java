/*
 * Captures frames for movement liveness. After a start delay, each frame accepted by
 * livenessMoveTimer is copied into livenessImages. Each accepted frame may start one worker
 * thread, guarded by livenessProcessing, and each worker run processes only the single next image
 * at livenessMoveNextIndexToProcess. Processing therefore advances at most one image per accepted
 * frame. When the timer is full and no worker is running, LivenessTimerFull is sent on each frame
 * until the graph moves on.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.imaging.ImageFormat;

public class WidgetStateUCLivenessMoveDetecting implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String origin) {
        widget.clockLivenessMoveDetecting = System.currentTimeMillis();
        widget.stat_attempt_movement_start = widget.clockLivenessMoveDetecting;
        widget.livenessProcessing = false;
        widget.livenessImages.clear();
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // The statistics end time and clockShowWarning are refreshed on every frame.
        widget.stat_attempt_movement_end = System.currentTimeMillis();
        long time = widget.stat_attempt_movement_end - widget.clockLivenessMoveDetecting;

        widget.clockShowWarning = widget.stat_attempt_movement_end;

        // A negative elapsed time means the wall clock went backwards since entry, so the frame is
        // skipped.
        if(time < 0) {
            return;
        }

        // The start delay shrinks as _livenessMoveTimerTime grows. For example, a value of 500
        // gives 1500 ms before frames are accepted.
        float time_to_movement = 2000 - widget._livenessMoveTimerTime;

        if(widget.livenessMoveTimer.isFull()) {
            // Waiting for any running worker lets its image finish before the graph is notified.
            if(!widget.livenessProcessing) {
                widget.graph.sendMessage("LivenessTimerFull");
            }
        } else {
            if (time >= time_to_movement) {
                if (widget.livenessMoveTimer.add((int) time)) {
                    long timeA = System.currentTimeMillis();
                    widget.livenessImages.add(new ExtractParams(data, null,
                        time,
                        widget.rotationCamera,
                        widget.mPreviewSize.width,
                        widget.mPreviewSize.height,
                        ImageFormat.YUV_NV21));
                    long timeD = System.currentTimeMillis();
                    Log.v("FPhiWidget", "Image " + widget.livenessImages.size() + " ADDED: " + "t=" + time + "ms (" + (timeD - timeA) + "ms)");

                    // At most one worker runs at a time. Frames added meanwhile wait in
                    // livenessImages for later runs.
                    if (!widget.livenessProcessing) {
                        widget.livenessProcessing = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Liveness movement liveness detection processing
                                try {
                                    if(widget.livenessMoveNextIndexToProcess < widget.livenessImages.size()) {
                                        // The same extraction-rate estimate as in the extraction
                                        // state, updated once per processed image.
                                        widget.fpseCount++;
                                        if(widget.actualTime - widget.fpseTime > 500) {
                                            widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000.0f);
                                            widget.fpseCount = 1;
                                            widget.fpseTime = widget.actualTime;
                                        }

                                        ExtractParams image = widget.livenessImages.get(widget.livenessMoveNextIndexToProcess);
                                        long timeA = System.currentTimeMillis();
                                        image.normalize(widget.getContext());

                                        long timeB = System.currentTimeMillis();
                                        ExtractionResult result = new ExtractionResult();
                                        long timeD = System.currentTimeMillis();
                                        image.setExtractionResult(result);

                                        // Processed images are saved to results only when image
                                        // logging is enabled.
                                        if(widget.getConfiguration().isLogImages()) {
                                            widget.saveImageToResults(widget.results, image, 30);
                                        }

                                        Log.v("FPhiWidget", "Image " + (widget.livenessMoveNextIndexToProcess+1) + " PROCESSED"
                                                + " (" + (timeB - timeA) + " + " + (timeD-timeB) + " = " + (timeD - timeA) + "ms)" );

                                        widget.livenessMoveNextIndexToProcess++;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Cleared even after an exception, so the next accepted frame can
                                // start a worker.
                                widget.livenessProcessing = false;

                            }
                        }).start();
                    }

                }
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}

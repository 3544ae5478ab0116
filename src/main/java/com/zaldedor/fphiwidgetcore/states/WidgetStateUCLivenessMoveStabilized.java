/*
 * Prepares a movement-liveness attempt once the face is stable. It resets the attempt timer and
 * initializes the extraction options on the first attempt only. It also picks the head-movement
 * direction in degrees and resets the image cursor and best result, so the processing state starts
 * from the first image.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.LivenessHeadMovement;

/**
 * Estado alcanzado tras estabilizar la cara; prepara el intento de vivacidad por movimiento.
 */
public class WidgetStateUCLivenessMoveStabilized implements IWidgetState{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String _fromState) {
        widget.sendEvent("StateChange", _fromState);

        widget.livenessMoveTimer.reset();

        // Both counters at zero means no attempt has ended yet, so later retries keep the options
        // set here.
        if (widget.livenessMoveActualSuccessfulAttempts + widget.livenessMoveActualFailedAttempts == 0) {
            widget.initializeExtractionOptions(widget.mode, widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);
        }

        LivenessHeadMovement movement = LivenessHeadMovement.None;
        // Directions map to 0, 90, 180 and 270 degrees; the movement is set to None just above, so
        // the default -1 applies unless a forced direction overrides it.
        switch(movement){
            case CenterUp:      widget.livenessDirection = 0;   break;
            case CenterRight:   widget.livenessDirection = 90;  break;
            case CenterDown:    widget.livenessDirection = 180; break;
            case CenterLeft:    widget.livenessDirection = 270; break;
            default:            widget.livenessDirection = -1;  break;
        }
        if(widget.forcedLivenessDirection!=-1){
            widget.livenessDirection = widget.forcedLivenessDirection;
        }

        // Resets the cursor the processing state loops from, so each attempt reads its images from
        // index 0.
        widget.livenessMoveNextIndexToProcess = 0;

        widget.bestResult = null;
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

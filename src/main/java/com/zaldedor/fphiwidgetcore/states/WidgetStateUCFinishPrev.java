/*
 * Starts the closing pause: it reports the state change, stops extraction and recording at once,
 * then sends "Timer" one second later through the inherited frame handling.
 */
package com.zaldedor.fphiwidgetcore.states;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Stops the extraction and the recording, and sends "Timer" after the same short pause as the
 * prompt before a capture, so that the last view stays on screen for a moment.
 */
public class WidgetStateUCFinishPrev extends WidgetStateUCWaitingFacePrev {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        super.onEnterState(widget, fromState);
        widget.stopExtracting();
        widget.stopRecording();
    }
}

/*
 * Reads QR codes on each camera frame until one is read or 30 seconds pass since the state was
 * entered. A read stores the text in the preview's qrData and sends "QRDetected"; running out of
 * time sends "Timeout".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Hands each frame to the caller's QR reader. On a read the text is kept for the result and
 * "QRDetected" is sent; with no read for a while, "Timeout".
 */
public class WidgetStateUCQR implements IWidgetState {
    private static final float TIMEOUT_SECONDS = 30f;

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // The time limit is checked first, so once it has passed no frame is handed to the reader.
        // Without a reader, only the time limit can leave this state.
        if (widget.isTimeout(widget.stateTime, TIMEOUT_SECONDS)) {
            widget.graph.sendMessage("Timeout");
        } else if (widget.qrReader != null) {
            // The reader gets the frame with the preview size, which must match the size of the
            // buffer the camera delivers.
            String text = widget.qrReader.readQR(data, widget.mPreviewSize.width, widget.mPreviewSize.height);
            if (text != null) {
                widget.qrData = text;
                widget.graph.sendMessage("QRDetected");
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}

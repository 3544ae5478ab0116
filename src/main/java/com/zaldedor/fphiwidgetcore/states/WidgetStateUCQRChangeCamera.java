/*
 * Switches from the camera used for the QR read to the camera preferred for the face. When the
 * switch works, it sends "CameraChanged"; when requestCamera throws, it ends the run with
 * HardwareError.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;

/**
 * After the QR read on the back camera, switches to the preferred camera for the face; a camera
 * that fails to open ends the run with a HardwareError.
 */
public class WidgetStateUCQRChangeCamera implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
        // The current camera is released before the request, so the new camera is not opened while
        // the old one is still held.
        widget.releaseCamera();
        try {
            widget.listener.requestCamera(widget.frontCameraPreferred);
        } catch (RuntimeException e) {
            widget.throwError(WidgetExceptionType.HardwareError, e.getMessage());
            // The return keeps "CameraChanged" from being sent after the error has already ended
            // the run.
            return;
        }
        widget.graph.sendMessage("CameraChanged");
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}

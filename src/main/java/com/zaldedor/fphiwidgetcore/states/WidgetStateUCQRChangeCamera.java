package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * After the QR read on the back camera, switches to the front camera for the face.
 */
public class WidgetStateUCQRChangeCamera implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
        widget.releaseCamera();
        widget.listener.requestCamera(true);
        widget.graph.sendMessage("CameraChanged");
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}

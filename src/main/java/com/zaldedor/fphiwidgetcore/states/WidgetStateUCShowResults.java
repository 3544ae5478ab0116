package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Estado en el que se devuelve el resultado del widget.
 */
public class WidgetStateUCShowResults implements IWidgetState{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String _fromState) {
        widget.sendEvent("StateChange", _fromState);

        widget.clockExtractionGlobal = -1;
        widget.clockShowResults = widget.actualTime;
        widget.faceStabilized = false;
        widget.faceStabilizedWithGlasses = false;
        // Recording stops when results are shown.
        widget.stopRecording();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    //Timeout para asegurar que el estado siempre acabe
    public void onNewFrame(FPhiWidgetPreview widget, byte[] _data, Camera _camera) {
        // Checked on every frame, so Timeout is sent once isTimeout reports 30.0 since stateTime,
        // and again on each later frame.
        if(widget.isTimeout(widget.stateTime, 30.0F)) {
            widget.graph.sendMessage("Timeout");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas _canvas) {

    }
}

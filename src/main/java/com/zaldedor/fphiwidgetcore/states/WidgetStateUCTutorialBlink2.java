package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Segundo estado del tutorial de la vivacidad blink.<br/>
 * Envía "Timeout" si se agota el tiempo del estado.
 */
public class WidgetStateUCTutorialBlink2 implements IWidgetState{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String _fromState) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] _data, Camera _camera) {
        // Nothing happens on entry, so this state leaves only through another message or this
        // Timeout, which is checked on every frame.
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

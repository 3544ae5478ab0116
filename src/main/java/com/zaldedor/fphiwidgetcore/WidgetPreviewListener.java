package com.zaldedor.fphiwidgetcore;

/**
 * What the preview asks of the activity that hosts it.
 */
public interface WidgetPreviewListener {
    /** The run is over: the activity hands its result back and closes. */
    void onFinish();

    /** Opens the front (true) or back camera and gives it to the preview. */
    void requestCamera(boolean front);
}

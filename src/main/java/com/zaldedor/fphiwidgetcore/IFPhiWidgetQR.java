package com.zaldedor.fphiwidgetcore;

/**
 * A QR reader the caller supplies by class name (WidgetConfiguration.setIFPhiWidgetQR_classname);
 * the widget creates it with its no-argument constructor.
 */
public interface IFPhiWidgetQR {
    /** Reads a camera frame (NV21); returns the text of the code it holds, or null. */
    String readQR(byte[] frame, int width, int height);
}

package com.zaldedor.fphiwidgetcore.states;

/**
 * Lets the front camera settle while the prompt shows, then sends "Timer" to go on to the face
 * capture, as the prompt before a capture does.
 */
public class WidgetStateUCQRCameraChanged extends WidgetStateUCWaitingFacePrev {
}

/*
 * Defines the callback through which the widget reports each event as a type string plus an info
 * string.
 */
package com.zaldedor.fphiwidgetcore;

/**
 * Receives the widget's events; the caller supplies it by class name
 * (WidgetConfiguration.setIFPhiWidgetEventListener_classname) and the widget creates it with its
 * no-argument constructor. Events may come from the widget's worker threads.
 */
public interface IFPhiWidgetEventListener {
    void onEvent(String type, String info);
}

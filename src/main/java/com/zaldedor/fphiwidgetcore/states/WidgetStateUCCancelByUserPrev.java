package com.zaldedor.fphiwidgetcore.states;

/**
 * The pause before a run the user cancelled ends: the same as before a finish.
 */
public class WidgetStateUCCancelByUserPrev extends WidgetStateUCFinishPrev {
}

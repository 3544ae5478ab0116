package com.zaldedor.fphiwidgetcore.states;

/**
 * End of a run the user cancelled.
 */
public class WidgetStateUCCancelByUser extends WidgetStateUCFinish {
}

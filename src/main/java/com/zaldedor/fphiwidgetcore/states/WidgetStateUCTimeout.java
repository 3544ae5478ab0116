package com.zaldedor.fphiwidgetcore.states;

/**
 * End of a run whose time ran out.
 */
public class WidgetStateUCTimeout extends WidgetStateUCFinish {
}

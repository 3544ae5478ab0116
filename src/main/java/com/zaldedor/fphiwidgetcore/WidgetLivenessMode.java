package com.zaldedor.fphiwidgetcore;

public enum WidgetLivenessMode {
	LIVENESS_NONE(0), // No active or passive liveness
	@Deprecated LIVENESS_BLINK (1), // Active liveness mode
	@Deprecated LIVENESS_MOVE (2), // Active liveness mode
	LIVENESS_PASSIVE (3); // Passive liveness mode

	private final int value;

	WidgetLivenessMode (int value) {
		this.value = value;
	}

	/**
	 * The name must match exactly, including case. With no match, i reaches values().length and
	 * the indexing throws ArrayIndexOutOfBoundsException.
	 */
	public static WidgetLivenessMode setValue(String liveness) {
		int i = 0;
		while ((i < WidgetLivenessMode.values().length) && (!WidgetLivenessMode.values()[i].name().equals(liveness)))
			i++;
		return WidgetLivenessMode.values()[i];
	}

	public int getValue() {
		return value;
	}
}

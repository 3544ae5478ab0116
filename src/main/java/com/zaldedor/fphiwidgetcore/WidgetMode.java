/*
 * Widget operation modes; the configuration parcels their ordinal, not getValue().
 */
package com.zaldedor.fphiwidgetcore;

public enum WidgetMode {
	@Deprecated  Register(0),
	 Authenticate(1);
	 

	private final int value;

	WidgetMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

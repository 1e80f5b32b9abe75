/*
 * Declares one no-argument callback, onAddressCalculated, for implementers to receive.
 */
package com.braratro.portallite;

public interface OnAddressCalculatedListener {
	void onAddressCalculated();
}

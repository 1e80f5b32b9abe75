/*
 * Callbacks that OptionsDialogFragment fires, after dismissing itself, for each menu choice.
 */
package com.braratro.portallite.fragments;

public interface OnOptionsItemClickListener {
	public void onEdit();

	public void onPayment();

	public void onAbort();

	public void onQuery();

	public void onReport();
}

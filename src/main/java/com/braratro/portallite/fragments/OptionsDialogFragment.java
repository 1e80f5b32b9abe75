/*
 * Shows a bottom-anchored options menu for one account and forwards the chosen item to an
 * OnOptionsItemClickListener. Callers build it through newInstance with a Bundle holding five
 * boolean flags and a "moorcroftreference" string. onCreate reads the flags, then
 * onActivityCreated sizes and styles the window before initViews wires clicks and setUpMenu
 * reveals items. The code only ever sets items to VISIBLE, so their starting visibility comes from
 * the layout. The listener must be set before any item is clicked.
 */
package com.braratro.portallite.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braratro.portallite.R;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.Instructionrules;
import com.braratro.portallite.utils.AppConstants;

public class OptionsDialogFragment extends DialogFragment implements
		View.OnClickListener, AppConstants {

	private boolean mAbort;
	private boolean mReport;
	private boolean mQuery;
	private boolean mEdit;
	private boolean mPayment;
	private OnOptionsItemClickListener mListener;

	/**
	 * The bundle should carry the keys abort, report, query, edit, payment and moorcroftreference.
	 * A missing boolean key reads as false in onCreate, so that item stays hidden.
	 */
	public static OptionsDialogFragment newInstance(Bundle bundle) {
		OptionsDialogFragment f = new OptionsDialogFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		mAbort = getArguments().getBoolean("abort");
		mReport = getArguments().getBoolean("report");
		mQuery = getArguments().getBoolean("query");
		mEdit = getArguments().getBoolean("edit");
		mPayment = getArguments().getBoolean("payment");
	}

	public void setOnOptionsItemClickListener(OnOptionsItemClickListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This full-screen size is replaced in onActivityCreated by full width and content height.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return inflater.inflate(R.layout.dialog_options, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow()
				.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background plus bottom gravity makes the menu sit along the bottom edge of
		// the screen.
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		initViews();
	}

	private void initViews() {
		getView().findViewById(R.id.payment).setOnClickListener(this);
		getView().findViewById(R.id.abort).setOnClickListener(this);
		getView().findViewById(R.id.query).setOnClickListener(this);
		getView().findViewById(R.id.edit).setOnClickListener(this);
		getView().findViewById(R.id.report).setOnClickListener(this);
		getView().findViewById(R.id.close).setOnClickListener(this);
		setUpMenu();
	}

	private void setUpMenu() {
		String referenceNumber = getArguments().getString("moorcroftreference");
		AccountDataObject account = AccountHelper.getInstance(getActivity())
				.getAccount(referenceNumber);
		Instructionrules rule = account.getInstructionrules();
		// Without instruction rules, no item is made visible, report included, whatever the flags
		// say.
		if (rule != null) {
			if (mPayment) {
				getView().findViewById(R.id.payment).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.payment_divider).setVisibility(View.VISIBLE);
			}
			if (mAbort) {
				getView().findViewById(R.id.abort).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.abort_divider).setVisibility(View.VISIBLE);
			}
			if (mQuery) {
				getView().findViewById(R.id.query).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.query_divider).setVisibility(View.VISIBLE);
			}
			if (mEdit) {
				getView().findViewById(R.id.edit).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.edit_divider).setVisibility(View.VISIBLE);
			}
			if (mReport) {
				getView().findViewById(R.id.report).setVisibility(View.VISIBLE);
				// Boolean.TRUE.equals treats a null allowreports as false, so missing data falls
				// back to the revisit label instead of throwing.
				if (Boolean.TRUE.equals(account.getInstructionrules().getAllowreports())) {
					((TextView) getView().findViewById(R.id.report_text))
							.setText(R.string.report_visit);
				} else {
					((TextView) getView().findViewById(R.id.report_text))
							.setText(R.string.revisit);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each case dismisses before calling the listener, so the callback runs with the dialog
		// already closing; close only dismisses and calls no callback.
		switch (v.getId()) {
		case R.id.abort:
			dismiss();
			mListener.onAbort();
			break;
		case R.id.close:
			dismiss();
			break;
		case R.id.payment:
			dismiss();
			mListener.onPayment();
			break;
		case R.id.query:
			dismiss();
			mListener.onQuery();
			break;
		case R.id.edit:
			dismiss();
			mListener.onEdit();
			break;
		case R.id.report:
			dismiss();
			mListener.onReport();
			break;
		}
	}

}

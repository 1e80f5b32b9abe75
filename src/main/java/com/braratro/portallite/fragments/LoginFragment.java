/*
 * Shows the login screen and checks the typed operative number against the value saved under
 * "fo.id" in AppPreferences. On a match, and only when a listener has been set, it stores the
 * number in the static operativeID, tells the listener, then asks RequestApi for agent information
 * for the saved id. On a mismatch it shows an invalid-id toast. setOnLoginListener must be called
 * before the button is pressed, or a correct number does nothing.
 */
package com.braratro.portallite.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.braratro.portallite.R;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.network.requests.RequestApi;

public class LoginFragment extends Fragment {

	/**
	 * Static, so the last successful number is shared by every instance and outlives this
	 * fragment.
	 */
	public static String operativeID;
	private EditText operativeNumberView;
	private Button signInButton;
	private OnLoginListener mListener;
	private SharedPreferences prefs;

	public interface OnLoginListener {
		public void onLoginSuccessful(String operativeID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		signInButton = (Button) getView().findViewById(R.id.sign_in_button);
		operativeNumberView = (EditText) getView().findViewById(
				R.id.operating_number_view);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An exact, case-sensitive comparison with no trimming, so a trailing space in the
				// typed number makes it fail.
				if (operativeNumberView
						.getText()
						.toString()
						.contentEquals(
								AppPreferences.getInstance(getActivity())
										.getData("fo.id"))) {
					// login action
					if (mListener != null) {
						operativeID = operativeNumberView.getText().toString();
						mListener.onLoginSuccessful(operativeID);
						RequestApi.getInstance().getAgentInformation(
								AppPreferences.getInstance(getActivity())
										.getData("fo.id"), getActivity());
					}
				} else {
					Toast.makeText(getActivity(), R.string.invalid_id,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public void setOnLoginListener(OnLoginListener listener) {
		mListener = listener;
	}

}

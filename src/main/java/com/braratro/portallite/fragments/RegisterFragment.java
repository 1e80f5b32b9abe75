/*
 * Collects an operative number, password and token, and registers the device through RequestApi,
 * acting itself as the AppRequest callback. A click first logs the app version, then requires a
 * network connection and three non-empty fields before sending the request with a device id and
 * name from SystemUtils, each given the operative number. onRequestStarted and onRequestCompleted
 * show and dismiss a non-cancellable progress dialog. After a successful RegisterRequest, the
 * number and password are saved to AppPreferences, the listener is told, and agent information is
 * requested. The login-related callbacks are empty.
 */
package com.braratro.portallite.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.braratro.portallite.R;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.BaseTask;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.network.requests.RegisterRequest;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.SystemUtils;

public class RegisterFragment extends Fragment implements AppRequest, AppConstants {

	private EditText operativeNumberView;
	private EditText passwordView;
	private EditText tokenView;
	private Button registerButton;
	private OnRegisterListener mListener;
	private ProgressDialog progressDialog;
	private NetworkCheck net;

	public interface OnRegisterListener {
		public void onSuccessfulRegister();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		registerButton = (Button) getView().findViewById(R.id.register_button);
		operativeNumberView = (EditText) getView().findViewById(R.id.operating_number_view);
		passwordView = (EditText) getView().findViewById(R.id.password_view);
		tokenView = (EditText) getView().findViewById(R.id.token_view);
		// Non-cancellable, so only the request callbacks close it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.registering));
		progressDialog.setCancelable(false);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The version lookup only prints to stdout; registration below does not use its
				// result, and a NameNotFoundException is printed and ignored.
				try {
					PackageInfo pInfo = getActivity().getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0);
					int versionCode = pInfo.versionCode;
					String versionName = pInfo.versionName;
					System.out.println("Version Code: " + versionCode
							+ " Version Name: " + versionName);

				} catch (PackageManager.NameNotFoundException e) {

					e.printStackTrace();
				}

				
				if (SystemUtils.isConnectedToInternet(getActivity())) {
					// Any non-zero code means an empty field; the specific code is not used, so
					// -1, -2 and -3 all show the same error toast.
					if (validateRegister() == 0) {
						RequestApi.getInstance().register(operativeNumberView.getText().toString(),
								passwordView.getText().toString(),
								tokenView.getText().toString(),
								SystemUtils.getDeviceId(getActivity(),operativeNumberView.getText().toString()),
								SystemUtils.getDeviceName(operativeNumberView.getText().toString()), 
								RegisterFragment.this,
								getActivity());
					} else {
						Toast.makeText(getActivity(), R.string.error_string,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.no_network,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks the fields in order and returns on the first empty one: an empty number gives -1 even
	 * if the other two are also empty, and all filled gives 0. Length is checked without trimming,
	 * so a single space counts as filled.
	 */
	private int validateRegister() {
		if (operativeNumberView.getText().toString().length() == 0) {
			return -1;
		} else if (passwordView.getText().toString().length() == 0) {
			return -2;
		} else if (tokenView.getText().toString().length() == 0) {
			return -3;
		}
		return 0;
	}

	public void setOnRegisterListener(OnRegisterListener listener) {
		mListener = listener;
	}

	@Override
	public <T> void onRequestStarted(BaseTask<T> task) {
		progressDialog.show();
	}

	@Override
	public <T> void onRequestCompleted(BaseTask<T> task) {
		progressDialog.dismiss();
		// With no listener set, a result is ignored: nothing is saved and no toast appears, though
		// the dialog is still dismissed.
		if (mListener != null) {
			// Casts the task to RegisterRequest, so only register requests may report to this
			// callback.
			if (((RegisterRequest) task).isSuccessful) {
				// Saving fo.id here is what lets LoginFragment accept the same number later; the
				// values are read from the text fields at completion, not captured when the
				// request was sent.
				AppPreferences.getInstance(getActivity()).saveData("fo.id",
						operativeNumberView.getText().toString());
				AppPreferences.getInstance(getActivity()).saveData("password",
						passwordView.getText().toString());
				mListener.onSuccessfulRegister();
				RequestApi.getInstance().getAgentInformation(
						AppPreferences.getInstance(getActivity()).getData(
								"fo.id"), getActivity());
			} else {
				Toast.makeText(getActivity(), R.string.error_data,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public <T> void onRequestFailed(BaseTask<T> task) {
		// Failure shows a fixed English message instead of a string resource and does not notify
		// the listener.
		Toast.makeText(getActivity(), "Authentication failed",
				Toast.LENGTH_LONG).show();
		progressDialog.dismiss();
	}

	@Override
	public void onLoginStarted() {
	}

	@Override
	public void onLoginCompleted() {
	}

	@Override
	public void onLoginFailed() {
	}

	@Override
	public void onMinimumAppVersion() {
	}

	@Override
	public void onServerDown() {
	}

}

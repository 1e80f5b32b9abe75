package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.fragments.OnOptionsItemClickListener;
import com.braratro.portallite.fragments.OptionsDialogFragment;
import com.braratro.portallite.services.LocationService;
import com.braratro.portallite.services.LocationServiceListener;
import com.braratro.portallite.utils.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Common base of the screens: dialogs, text helpers and the bound LocationService, whose fix the
 * screens put into their posts. The text helpers use no Context, so MapActivity can use a plain
 * instance.
 */
public class BaseActivity extends Activity implements LocationServiceListener {

    private static final String TAG = "BaseActivity";

    protected LocationService locationService;

    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocationServiceBinder) service).getService();
            locationService.setListener(BaseActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, LocationService.class), locationConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(locationConnection);
        super.onDestroy();
    }

    @Override
    public void onGPSDisabled() {
        Log.d(TAG, "Location providers are off");
    }

    @Override
    public void onGooglePlayConnectionError(int result) {
        Log.d(TAG, "Google Play services error " + result);
    }

    public void showAlertDialog(Context context, String title, String message,
                                DialogInterface.OnClickListener listener, String button) {
        showAlertDialog(context, title, message, listener, button, true);
    }

    public void showAlertDialog(Context context, String title, String message,
                                DialogInterface.OnClickListener listener, String button, boolean cancelable) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, listener).setCancelable(cancelable).show();
    }

    /**
     * One listener serves both buttons; it tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    public void showAlertDialog(Context context, String title, String message,
                                DialogInterface.OnClickListener listener, String positive, String negative) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener).setNegativeButton(negative, listener).show();
    }

    public void showDialog(Context context, int title, int message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public void showOptionsDialog(Bundle bundle, String tag, OnOptionsItemClickListener listener) {
        OptionsDialogFragment dialog = OptionsDialogFragment.newInstance(bundle);
        dialog.setOnOptionsItemClickListener(listener);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Shows the text, or hides the view when the text is empty.
     */
    public void setVisibility(String text, TextView view) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setVisibility(TextView view, String text) {
        setVisibility(text, view);
    }

    /**
     * The address lines and postcode that are not empty, joined by commas.
     */
    public String buildAddress(AccountDataObject account) {
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{account.getAddressline1(), account.getAddressline2(),
                account.getAddressline3(), account.getAddressline4(), account.getPostcode()}) {
            if (!TextUtils.isEmpty(part)) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part);
            }
        }
        return address.toString();
    }

    /**
     * Two decimals with a dot and no grouping, so the text parses back as a double.
     */
    public String formatDecimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Whether each text is empty or reads as a number. A decimal field also takes a lone point,
     * which is neither.
     */
    public boolean isEmptyOrNumber(String... texts) {
        for (String text : texts) {
            try {
                if (!TextUtils.isEmpty(text)) {
                    Double.parseDouble(text);
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * The full English month name, e.g. "December".
     */
    public String getMonthName(Calendar calendar) {
        return new SimpleDateFormat("MMMM", Locale.US).format(calendar.getTime());
    }

    /**
     * The display name of a reconnection type code; any other value is returned as it is.
     */
    public String reconnectionTypeName(String reconnectionType) {
        if (AppConstants.ER.equals(reconnectionType)) {
            return AppConstants.EXTERNAL_RECONNECTION;
        } else if (AppConstants.NR.equals(reconnectionType)) {
            return AppConstants.NON_RECONNECTION;
        } else if (AppConstants.IR.equals(reconnectionType)) {
            return AppConstants.RECONNECTION;
        }
        return reconnectionType;
    }
}

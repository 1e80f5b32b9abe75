/*
 * Downloads a list of accounts and stores it on the device. processData parses the response JSON
 * array with Gson into AccountDataObject records, hands them to AccountHelper's singleton, then
 * runs the base class processing.
 */
package com.braratro.portallite.network.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONArrayRequestObject;

public class GetAccountRequest extends JSONArrayRequestObject {

    private Context mContext;

    public GetAccountRequest(Context context, int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener) {
        super(method, url,  errorListener,requestTag,requestListener);
        mContext = context;
    }

    @Override
    public void processData() {

        if (getResponse() != null) {
            System.out.println("Accounts Response: " + getResponse().toString());
            // An empty JSON array gives a zero-length array, which still passes the null check and
            // is handed to the helper.
            AccountDataObject[] data = new Gson().fromJson(getResponse().toString(), AccountDataObject[].class);
            // Logs the array reference, not the accounts it holds.
            Log.e("In Sync ","" + data);
            if (data != null) {

                AccountHelper.getInstance(mContext).insertAccountList(data);
            }
        }

        // Runs whether or not a response arrived or was stored.
        super.processData();
    }
}

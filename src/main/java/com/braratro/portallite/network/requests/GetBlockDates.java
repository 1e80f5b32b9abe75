/*
 * Downloads blocked dates and stores them on the device. processData parses the response array
 * into TotalBlockDates records with Gson and passes them to BlockDatesHelper's singleton, then
 * runs the base processing.
 */
package com.braratro.portallite.network.requests;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.braratro.portallite.data.BlockDatesHelper;
import com.braratro.portallite.data.objects.TotalBlockDates;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONArrayRequestObject;

public class GetBlockDates extends JSONArrayRequestObject {

    Context mContext;
    String mDate;

    public GetBlockDates(Context context, String date, int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener) {
        // Only method, url and error listener go to the base class; the tag and listener are not set.
        super(method, url, errorListener);
        mContext = context;
        mDate=date;
    }

    @Override
    public void processData() {

        if (getResponse() != null) {
            // Gson maps each element of the JSON array to one TotalBlockDates.
            TotalBlockDates[] data = new Gson().fromJson(getResponse().toString(), TotalBlockDates[].class);

            if (data != null) {
                BlockDatesHelper.getInstance(mContext).insertBlockDates(data);
            }
        }

        // Runs after the insert, and also when there is no response.
        super.processData();
    }
}

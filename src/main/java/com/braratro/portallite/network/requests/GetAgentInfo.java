/*
 * Fetches agent details as a JSON array. processData runs the base processing first, then parses
 * the response into AgentInfoDataObject records with Gson and prints them.
 */
package com.braratro.portallite.network.requests;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.braratro.portallite.data.objects.AgentInfoDataObject;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONArrayRequestObject;

public class GetAgentInfo extends JSONArrayRequestObject {


    private Context mContext;

    public GetAgentInfo(Context context, int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener) {
        super(method, url, errorListener, requestTag, requestListener);
        mContext = context;
    }

    @Override
    public void processData() {
        // Called before the parsing, so base processing does not wait for the parsed data.
        super.processData();
        if (getResponse() != null) {
            AgentInfoDataObject[] data = new Gson().fromJson(getResponse().toString(), AgentInfoDataObject[].class);
            if (data != null) {

                // Prints the array's type and identity, not its elements.
                System.out.println(data.toString());
            } else
                System.out.println("No response");
        }
    }
}

/*
 * Posts a query and keeps the server's reply as a ServerQueryResponse, parsed with Gson, in a
 * public field for code that reads it after processing.
 */
package com.braratro.portallite.network.requests;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.braratro.portallite.data.objects.ServerQueryResponse;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONObjectRequestObject;

public class ServerQueryRequest extends JSONObjectRequestObject {

    /**
     * Null until a non-null response is processed.
     */
    public ServerQueryResponse queryResponse;

    public ServerQueryRequest(int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener) {
        super(method, url, errorListener, requestTag, requestListener);
    }

    @Override
    public void processData() {

        if (getResponse() != null) {
            queryResponse = new Gson().fromJson(getResponse().toString(), ServerQueryResponse.class);
        }

        super.processData();
    }
}

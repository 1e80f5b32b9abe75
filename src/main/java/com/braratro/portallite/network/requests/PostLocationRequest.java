/*
 * JSON object request whose processData adds nothing to the base class; it only keeps the context
 * given at construction.
 */
package com.braratro.portallite.network.requests;

import android.content.Context;

import com.android.volley.Response;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONObjectRequestObject;

public class PostLocationRequest extends JSONObjectRequestObject {

    private Context context;

    public PostLocationRequest(int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener, Context context) {
        super(method, url, errorListener, requestTag, requestListener);
        this.context = context;
    }

    @Override
    public void processData() {

        // Sole step, so the response is handled as the base class does.
        super.processData();
    }
}

/*
 * Downloads one kind of code and stores it on the device. The code type given at construction is
 * used in processData as the key under which CodeHelper's singleton stores the raw response array.
 */
package com.braratro.portallite.network.requests;

import android.content.Context;

import com.android.volley.Response;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONArrayRequestObject;

public class GetCodesRequest extends JSONArrayRequestObject {

    private Context mContext;
    private String type;

    public GetCodesRequest(Context context, String codeType, int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener) {
        super(method, url, errorListener, requestTag, requestListener);
        mContext = context;
        type = codeType;
    }

    @Override
    public void processData() {

        if (getResponse() != null) {
            System.out.println("Code Response:" + getResponse().toString());

            try {
                // Blocks the processing thread for one second before storing; if interrupted, the
                // trace is printed and the insert still happens.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Passes the unparsed JSON array, not converted objects.
            CodeHelper.getInstance(mContext).insertCodes(type, getResponse());
        }

        super.processData();
    }
}

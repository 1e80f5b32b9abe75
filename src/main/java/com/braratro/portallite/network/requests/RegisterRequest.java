package com.braratro.portallite.network.requests;

import com.android.volley.Response;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONObjectRequestObject;

public class RegisterRequest extends JSONObjectRequestObject {

 public boolean isSuccessful;
    public RegisterRequest(int method, String url, Response.ErrorListener errorListener, String TAG, AppRequest request) {
        super(method, url, errorListener, TAG, request);
        System.out.println("In registerRequest");

    }

    @Override
    public void processData() {

        // With no response, isSuccessful keeps its previous value, which is false by default.
        if(getResponse()!=null){

            // optInt returns 0 when ReturnCode is missing or not numeric, so only an explicit 1
            // counts as success.
            int ReturnCode=getResponse().optInt("ReturnCode");

            if(ReturnCode==1)
            {
                 isSuccessful=true;
            }
            else {
                 isSuccessful=false;

            }


        }
        super.processData();
    }
}

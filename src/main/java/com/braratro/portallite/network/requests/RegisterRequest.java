/*
 * Sends a registration request and records whether the server accepted it in the public
 * isSuccessful flag.
 */
package com.braratro.portallite.network.requests;

import com.android.volley.Response;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.JSONObjectRequestObject;

public class RegisterRequest extends JSONObjectRequestObject {

 /**
  * False until a response is processed; set only when one arrives.
  */
 public boolean isSuccessful;
    public RegisterRequest(int method, String url, Response.ErrorListener errorListener, String requestTag, AppRequest requestListener) {
        super(method, url, errorListener, requestTag, requestListener);
        System.out.println("In registerRequest");

    }

    @Override
    public void processData() {

        if(getResponse()!=null){

            // optInt gives 0 when ReturnCode is missing or not numeric, so isSuccessful is false
            // then.
            int returnCode=getResponse().optInt("ReturnCode");

            if(returnCode==1)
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

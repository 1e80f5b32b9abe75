/*
 * Uploads locations saved on the device whenever the receiver gets a broadcast. Each call builds a
 * database helper, asks ServerQueryHelper to push its pending items and requests recording
 * details. Then, when online, it reads the stored LocationBin rows and posts each as a JSON object
 * to its field operator's tracker path. A successful post deletes the stored row it sent, matched
 * by lat/lon, so rows whose post fails stay for the next broadcast.
 */
package com.braratro.portallite.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.data.database.LocationBin;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateChangeReceiver extends BroadcastReceiver implements AppConstants, APIConstants {

    SharedPreferences preferences;
    RequestQueue requestQueue;
    /**
     * Replaced by the database read on each connected broadcast.
     */
    ArrayList<LocationBin> locationsList = new ArrayList<>();
    AppDatabaseHelper helper = null;


    @Override
    public void onReceive(Context context, Intent intent) {
        // A new helper per broadcast; the response callbacks below use this field.
        helper = new AppDatabaseHelper(context);

        ServerQueryHelper.getInstance(context).tryToPushOnNetwork(false);

        RequestApi.getInstance().getRecordingDetails(context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // When offline, only the steps above run and stored locations stay in the database.
            if (SystemUtils.isConnectedToInternet(context)) {

                // A new Volley queue per broadcast; the posts run asynchronously, so onReceive
                // returns before any response arrives.
                requestQueue = Volley.newRequestQueue(context);
                locationsList = helper.getLocationList();

                // A null list prints a message; an empty list skips the loop and sends nothing.
                if (locationsList != null) {
                    for (int i = 0; i < locationsList.size(); i++) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("FieldOperatorId", locationsList.get(i).getFoId());
                            json.put("gpslocation", locationsList.get(i).getLatLon());
                            json.put("createddate", locationsList.get(i).getTime());
                            json.put("LocAccuracy", locationsList.get(i).getAccuracy());
                            json.put("LocAge", locationsList.get(i).getAge());
                            json.put("LocProvider", locationsList.get(i).getSource());
                            System.out.println("Posting Location"+json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // For an operator id of 42 the path is api/FieldOperator/42/FoTracker,
                        // appended to BASE_URL.
                        String finalUrl = BASE_URL + String.format(POST_LOCATION, locationsList.get(i).getFoId());
                        // Captured per loop pass so each callback deletes the location its own
                        // request sent, not the last one in the list.
                        final String postedLatLon = locationsList.get(i).getLatLon();
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, finalUrl, json, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null)
                                {
                                    // Deletes the location this post sent, matched by lat/lon.
                                    long deletedRows=helper.deleteLocations(postedLatLon);
                                    // Zero also counts as deleted here, so only a negative result
                                    // prints the failure message.
                                    if(deletedRows>=0)
                                    {
                                        helper.close();
                                        System.out.println("deleted: "+deletedRows);
                                    }
                                    else {
                                        System.out.println("Not deleted");
                                    }

                                    System.out.println("Location send successfully");
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                System.out.println("Error in sending pending locations");
                            }
                        });
                        // Volley's DefaultRetryPolicy allows one retry: the first attempt times
                        // out at 2500 ms, and the retry at 2500 + 2500 × 1.0 = 5000 ms.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));

                        requestQueue.add(jsonObjectRequest);

                    }
                }
                else
                {
                    System.out.println("No locations found");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Sends every server call the app makes through one shared instance, and stores what comes back in
 * preferences, the app database or a private file. Most network methods build a URL on a fixed
 * base, often with the session token added by bindToken, and rebuild requestQueue through
 * setCertifiedRequestQueue. They then add a Volley request whose callbacks report to an AppRequest
 * listener or write results locally. The synchronous variants return a RequestFuture that the
 * caller blocks on. Audio upload takes two steps: sendAudioFileNotification posts the metadata,
 * and only a ReturnCode of "1" leads on to postRecording.
 */
package com.braratro.portallite.network.requests;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.braratro.portallite.BitmapLruCache;
import com.braratro.portallite.R;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.data.objects.RecordingDataObject;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.BaseSynchronousRequest;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.network.RequestManager;
import com.braratro.portallite.network.VolleyErrorListener;
import com.braratro.portallite.receivers.LocationAlarmReceiver;
import com.braratro.portallite.ssl.ExtHttpClientStack;
import com.braratro.portallite.ssl.SslHttpClient;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call overwrites the instance fields, so whichever call ran last decides their value. This
 * matters most for requestQueue and context, which later callbacks and helpers read.
 */
public class RequestApi implements APIConstants, AppConstants {

    /**
     * setCertifiedRequestQueue replaces this on every network call. getAgentInformation also swaps
     * in a plain Volley queue when it fetches the image.
     */
    RequestQueue requestQueue;
    // Instance of this class for singleton purpose
    private static RequestApi sInstance;
    String versionName=null;
    /**
     * getAgentInformation and getImageUrl reassign this to the default shared preferences before
     * they read it.
     */
    SharedPreferences sharedPreferences;
    boolean isRegistered;
    Context audioFileContext;
    /**
     * Only sendAudioFileNotification sets this. updateAudioNotifyStatus and updateToken read it,
     * so those two fail on a null context until a notification has been sent.
     */
    Context context;
    /**
     * The notification callbacks write the last server code or "0" here just before they pass it
     * to updateAudioNotifyStatus.
     */
    String returnCode;
    boolean isManual;
    int count=0;
    boolean isSendFlag;
    String aesFileName=null;
    String ivkNo=null;
    File aesFile;
    String dbFileName;
    File storageDir,storageDir1;
    boolean retryFlag;
    String braratroReferenceNo,description;
    /**
     * The instance is created on the first call, and every later call returns that same object, so
     * all callers share its fields.
     */
    public static RequestApi getInstance() {
        if (sInstance == null) {
            sInstance = new RequestApi();
        }
        return sInstance;
    }

    /**
     * Creates the request queue with specified certificate
     * @param context app context
     */
    public void setCertifiedRequestQueue(Context context) {
        // The certificate store comes from a raw resource bundled with the app and is opened anew
        // on each call.
        InputStream keystoreStream = context.getResources().openRawResource(R.raw.hcportal2015);
        // Every call builds a fresh client stack, and RequestManager decides whether that gives a
        // new queue or reuses one.
        requestQueue = RequestManager.getRequestQueue(context, new ExtHttpClientStack(new SslHttpClient(keystoreStream, "<keystore-password>", new String[]{"1274c248df835a963b00b346c8dc8be315accc77"})));

    }

    /**
     * Append token string to URL
     * @param context app context
     * @param url to which token to be appended
     */
    public String bindToken(Context context, String url) {
        // The token is whatever the last login or refresh saved under "token".
        String token = AppPreferences.getInstance(context).getData("token");
        // A URL that already has a query string gets the token as one more parameter. Example:
        // "api/codes/X" becomes "api/codes/X?token=t", and "a?b=1" becomes "a?b=1&token=t".
        if (url.contains("?")) {
            url += "&";
        } else {
            url += "?";
        }

        url += "token=" + token;
        return url;
    }

    /**
     * Gets accounts from the server
     * @param date date of the schedule
     * @param agentNumber unique identity of the agent
     * @param listener callback for the request result
     * @param context app context
     */
    public void getAccounts(String date, String agentNumber, AppRequest listener, Context context) {
        // Example: agent "A1" and date d give "api/agents/A1/schedules/d?token=t" on the base
        // address.
        String url = "https://mob.fieldapp.example/" + bindToken(context, String.format("api/agents/%s/schedules/%s", agentNumber, date));
        // If either argument is null, nothing is sent and the listener is never called.
        if(listener != null && context != null) {
            setCertifiedRequestQueue(context);
            // The error listener is made first because the request's constructor takes it. Only
            // after the request exists is it given the listener and the request, so a failure can
            // be reported against that request.
            VolleyErrorListener errorListener = new VolleyErrorListener();
            GetAccountRequest request = new GetAccountRequest(context, Request.Method.GET, url, errorListener, "GET_SCHEDULE", listener);
            requestQueue.add(request);
            errorListener.setRequestListener(listener, request);
            requestQueue.start();
            // The listener hears about the start only after the request has been queued and the
            // queue started.
            listener.onRequestStarted(request);
        }
    }

    /**
     * Gets updated Token from the server
     * @return true or false
     */
    private boolean updateToken() {
        // This reads the context field, which only sendAudioFileNotification assigns. future.get()
        // blocks the calling thread until the login request completes, so it must not be the main
        // thread, which delivers that answer.
        String fieldOperatorId= AppPreferences.getInstance(context).getData("fo.id");
        // The stored field operator id is used both as the username and as the input for the
        // device id, as at normal login.
        RequestFuture<JSONObject> future=getInstance().loginSynchronous(fieldOperatorId, SystemUtils.getDeviceId(context,fieldOperatorId),SystemUtils.getVersionName(context),SystemUtils.getVersionCode(context), context);
        boolean tokenUpdated=false;
        try{
            // get() has no timeout and waits until the future is completed by either the response
            // or the error callback. A failed request surfaces as ExecutionException, and the
            // method then returns false.
            JSONObject response=future.get();
            String token= response.optString("SessionToken");
            AppPreferences.getInstance(context).saveData("token", token);
            // This becomes true whenever the future yields a response, whatever it contains.
            // optString gives an empty string when "SessionToken" is absent, and that is saved
            // too.
            tokenUpdated=true;
        }catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return tokenUpdated;
    }

    /**
     * Runs updateToken on a thread of its own: it waits for a login answer that Volley delivers on
     * the main thread, where the error callbacks that call this run.
     */
    private void updateTokenInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateToken();
            }
        }).start();
    }

    public void getBlockDates(Context context,String date,AppRequest listener){
        // Unlike getAccounts, no token is added to this URL. The date goes to the request object,
        // not into the path.
        String url="https://mob.fieldapp.example/api/Blockdate";

        if(listener!=null &&context!=null){
            setCertifiedRequestQueue(context);
            VolleyErrorListener errorListener = new VolleyErrorListener();
            // The tag "GET_SCHEDULE" is the same one getAccounts uses.
            GetBlockDates request=new GetBlockDates(context,date,Request.Method.GET,url,errorListener,"GET_SCHEDULE",listener);
            requestQueue.add(request);
            errorListener.setRequestListener(listener, request);
            requestQueue.start();
            listener.onRequestStarted(request);
        }

    }

    /**
     * Gets agent information from the server
     * @param agentNumber unique identity of the agent
     * @param context app context
     */
    public void getAgentInformation(String agentNumber, Context context) {
        // No token is added here. Where the response goes is decided only by the callbacks below,
        // not by a listener.
        String url = "https://mob.fieldapp.example/" + String.format("api/agents/%s/AgentPhoto", agentNumber);
        if(context!=null){
            setCertifiedRequestQueue(context);
            JsonObjectRequest agentPhotoRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        Log.d("JSon response", jsonObject.toString());

                        try {

                            // getString throws when "name", "img" or "modifieddate" is missing, so
                            // a partial response stores nothing and ends in the catch below.
                            String agentName = jsonObject.getString("name");
                            System.out.println(agentName);

                            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            String image = jsonObject.getString("img");
                            String modifiedDate = jsonObject.getString("modifieddate");

                            // Whether "date" is stored tells a first fetch from a later one.
                            // "date" is written only when all three fields are non-empty, so a
                            // response with an empty field leaves the next call on this
                            // first-fetch branch.
                            if(!sharedPreferences.contains("date")){
                                Log.d("Image is :", "" + image);

                                // With any field empty, only the name is kept. Passing null to
                                // saveToInternalMemory writes nothing, so any earlier profile.png
                                // stays.
                                if (agentName.equalsIgnoreCase("") || image.equalsIgnoreCase("") || modifiedDate.equalsIgnoreCase("")) { // If agent's name, image or date is missing

                                    System.out.println("In First else");
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("agent_name", agentName);
                                    editor.commit();

                                    saveToInternalMemory(null, context);
                                    System.out.println("Image Not found");
                                }else {

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("agent_name", agentName);
                                    editor.putString("image_url", image);
                                    editor.putString("date", modifiedDate);
                                    System.out.println("In First");
                                    editor.commit(); // commit changes

                                    // A plain Volley queue without the certificate stack replaces
                                    // the shared queue. Later calls swap it back through
                                    // setCertifiedRequestQueue.
                                    requestQueue = Volley.newRequestQueue(context);
                                    // The bitmap cache is created anew each time, so nothing
                                    // cached lasts past this one load.
                                    ImageLoader mImageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
                                    // This reads back the "image_url" just committed, so it equals
                                    // the "img" value of this response.
                                    String url=getImageUrl(context);

                                    mImageLoader.get(url, new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                                            // Volley's ImageLoader can answer at once with a null
                                            // bitmap before the download finishes. The null check
                                            // skips that call and saves only a real bitmap.
                                            if (imageContainer.getBitmap() != null) {
                                                saveToInternalMemory(imageContainer.getBitmap(), context);
                                            }
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            System.out.println("Image Response: "+volleyError);
                                        }
                                    });
                                }
                            } else {
                                // The default "0" is never returned here, because this branch runs
                                // only when "date" exists.
                                String savedImageDate = sharedPreferences.getString("date", "0"); // Getting time at which image was saved

                                // The stored date and the new one are compared as text, ignoring
                                // case. Example: stored "x" and received "X" count as equal, and
                                // nothing is downloaded.
                                if (!savedImageDate.equalsIgnoreCase(modifiedDate)) { // If both image times are different
                                    Log.d("Image is :", "" + image);
                                    System.out.println("In equality");
                                    if (agentName.equalsIgnoreCase("") || image.equalsIgnoreCase("") || modifiedDate.equalsIgnoreCase("")) { // If agent's name, image or date is missing

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("agent_name", agentName);
                                        editor.commit();
                                        saveToInternalMemory(null, context);
                                        System.out.println("Image Not found");
                                        System.out.println("Setting default image");
                                        // This re-reads profile.png, but the bitmap it returns is
                                        // not used here.
                                        setDefaultImage(context);    // Set default image from internal memory of phone

                                    }else {

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("agent_name", agentName);
                                        editor.putString("image_url", image);
                                        editor.putString("date", modifiedDate);
                                        System.out.println("In changing image task");
                                        editor.commit(); // commit changes

                                        requestQueue = Volley.newRequestQueue(context);
                                        ImageLoader mImageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
                                        String url=getImageUrl(context);
                                        // The image is fetched only when the stored URL is
                                        // non-empty. Otherwise the null save changes nothing on
                                        // disk.
                                        if(!url.equalsIgnoreCase("")){
                                            mImageLoader.get(url, new ImageLoader.ImageListener() {
                                                @Override
                                                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                                                    if (imageContainer.getBitmap() != null) {
                                                        saveToInternalMemory(imageContainer.getBitmap(), context);
                                                    }
                                                }

                                                @Override
                                                public void onErrorResponse(VolleyError volleyError) {
                                                    System.out.println("Image Response: "+volleyError);
                                                }
                                            });
                                        }else {

                                            System.out.println("Image URL is not found");
                                            saveToInternalMemory(null, context);

                                        }

                                    }
                                } else { //  Image is same ..... no change
                                    // When the dates match, the stored name, URL and file are left
                                    // as they are.
                                    System.out.println("Setting image from shared preference");

                                }
                            }


                        } catch (JSONException e) {
                            // Every JSON failure lands here, and any SharedPreferences edit that
                            // was never committed is dropped.
                            System.out.println("JSON Exception: "+ e.getMessage());
                        }

                    } else {
                        // A null body from the request is logged and nothing is stored.
                        Log.d("AGENT INFO RESPONSE: ", "No information of this agent on server");
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed request changes nothing stored. It only writes a log line.
                    Log.e("Agent Photo", "Image not found");
                }
            });

            requestQueue.add(agentPhotoRequest);
            requestQueue.start();
        }
    }

    /**
     * Saves image to internal memory of phone
     * @param bmp image in bitmap format
     * @param context app context
     */
    public void saveToInternalMemory(Bitmap bmp, Context context) {
        try {

            // A null bitmap makes the method do nothing, which is why callers can pass null to
            // mean "keep whatever is saved".
            if (bmp != null) {
                // Each save replaces profile.png in private app storage.
                FileOutputStream out = context.openFileOutput("profile.png", Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("Saved");
                out.close();
            }
        } catch (Exception e) {
           // Open and write failures are only logged. The caller is not told.
           Log.d("Catch Exception: ", e.getMessage() == null ? "Save failed!" : e.getMessage());
        }
    }

    /**
     * Reads image from internal memory
     * @param context app context
     * @return bitmap
     */
    public Bitmap readFromInternalMemory(Context context)
    {
        FileInputStream fis;
        Bitmap bitmap=null;
        try {
            // A missing file throws and ends up in the catch. A file that exists but cannot be
            // decoded makes decodeStream return null. Both cases return null.
            fis = context.openFileInput("profile.png");
            bitmap= BitmapFactory.decodeStream(fis);
            fis.close();
            System.out.println("Image set");
        } catch (Exception e) {
            System.out.println("Unable to read image from Internal memory");
        }
        return bitmap;
    }

    /**
     * Get image URL from shared preferences
     * @param context  app context
     * @return String image URL
     */
    public String getImageUrl(Context context) {
        String url="";
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no image URL has been stored, and getAgentInformation checks for that
        // empty value.
        if (sharedPreferences.contains("image_url")){
            url=sharedPreferences.getString("image_url", "");
            System.out.println("FROM SHARED PREFERENCE: "+url);
        }

        return url;

    }

    /**
     * Sets default image from internal memory
     * @param context app context
     * @return Bitmap
     */
    public Bitmap setDefaultImage(Context context) {
        Bitmap bitmap=null;
        FileInputStream fis;

        try {
            // Same read as readFromInternalMemory, but a failure prints its stack trace. Returns
            // null if profile.png is missing.
            fis = context.openFileInput("profile.png");
            bitmap= BitmapFactory.decodeStream(fis);
            fis.close();
            System.out.println("Image set");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Get different types of codes from the server
     * @param type type of codes
     * @param listener  callback for request
     * @param context app context
     */
    public void getCodes(String type, AppRequest listener, Context context) {
        // Example: type "X" gives "api/codes/X?token=t" and the request tag "GET_CODES_X", so each
        // code type has its own tag.
        String url = "https://mob.fieldapp.example/" + bindToken(context, String.format("api/codes/%s", type));

        if(listener != null && context != null) {
            setCertifiedRequestQueue(context);
            VolleyErrorListener errorListener = new VolleyErrorListener();
            GetCodesRequest request = new GetCodesRequest(context, type, Request.Method.GET, url, errorListener,String.format("GET_CODES_%s", type), listener);
            requestQueue.add(request);
            errorListener.setRequestListener(listener, request);
            requestQueue.start();
            listener.onRequestStarted(request);
        }
    }

    /**
     * Logs the user in and schedules the location alarm
     * @param username user requested
     * @param versionName App version name
     * @param versionCode App version code
     * @param deviceId unique identity of device
     * @param listener  callback for request
     * @param context app context
     */
    public void login(String username, String versionName, int versionCode, String deviceId, AppRequest listener, Context context) {
        String url = "https://mob.fieldapp.example/api/authentication/login";

        // If either argument is null, nothing is sent. loginSynchronous sends this same payload.
        if(listener != null && context != null) {
            setCertifiedRequestQueue(context);

            JSONObject payload = new JSONObject();
            try {
                payload.put("username", username);
                payload.put("deviceuid", deviceId);
                payload.put("appversionname", versionName);
                payload.put("appversion", versionCode);
                payload.put("androidDeviceApiVersionNumber", SystemUtils.getDeviceApiLevel());
                payload.put("androidDeviceName", SystemUtils.getDeviceName());
                Log.e("Login API Details",payload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The anonymous listener keeps the response text, token and interval as fields of its
            // own.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, new Response.Listener<JSONObject>() {
                String response,token,interval;
                SharedPreferences prefs;

                @Override
                public void onResponse(JSONObject response) {
                    this.response = response.toString();
                    if (this.response != null) {
                        // optInt gives 0 when "ReturnCode" is missing or not a number, so only 1
                        // counts as success. Any other value notifies nobody.
                        if (response.optInt("ReturnCode") == 1) {
                            token = response.optString("SessionToken");
                            AppPreferences.getInstance(context).saveData("token", token);
                            // The interval is stored as text, and an empty string is stored when
                            // the field is absent.
                            interval=response.optString("Interval");
                            System.out.println("Interval online: "+interval);
                            prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("interval",interval);
                            editor.apply();
                            // Any earlier alarm is cancelled first, then a one-shot broadcast to
                            // LocationAlarmReceiver is set for the current time. It therefore
                            // fires almost at once, even if the device is asleep.
                            SystemUtils.turnOffAlarmManager(context);
                            Intent myIntent = new Intent(context, LocationAlarmReceiver.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1234, myIntent, PendingIntent.FLAG_ONE_SHOT);
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);

                            listener.onLoginCompleted();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures without an HTTP response, such as timeouts or no connection, reach
                    // none of the listener methods.
                    if(error != null && error.networkResponse != null) {
                        int statusCode =error.networkResponse.statusCode;
                        // The status code picks the callback: 403 means the app version is too
                        // old, 404 means login failed, and any other code means the server is
                        // down.
                        if (statusCode == 403) {
                            listener.onMinimumAppVersion();
                        } else if (statusCode == 404) {
                            listener.onLoginFailed();
                        } else {
                            listener.onServerDown();
                        }
                    }
                }
            });

            // 15 s timeout, 2 retries, backoff 2.0. Volley adds timeout times multiplier on each
            // retry, so the three tries wait 15000, 45000 and 135000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 2.0F));
            requestQueue.add(request);

        }
    }

    /**
     * Gets recording details from the server to display user preferences
     * @param context app context
     */
    public void getRecordingDetails(Context context){
        // Unlike most calls here, this one sends nothing when there is no internet connection.
        if(context != null && SystemUtils.isConnectedToInternet(context)) {
            String url="https://mob.fieldapp.example/" + bindToken(context, "api/RecordingParameter");

            setCertifiedRequestQueue(context);

            final JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(
                    Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject jsonObject) {
                    if(jsonObject!=null){
                        System.out.println("Recording API response: "+jsonObject.toString());
                        RecordingDataObject dataObject=new RecordingDataObject();
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            // getInt and getBoolean throw on a missing key before commit is
                            // reached, so the three settings are saved together or not at all.
                            editor.putInt("maxTime", jsonObject.getInt("maxRecordingTime"));
                            editor.putBoolean("syncWifiOnly", jsonObject.getBoolean("audioSyncWifiOnly"));
                            editor.putBoolean("allowRecording", jsonObject.getBoolean("allowAudioRecording"));
                            editor.commit();
                            System.out.println("RecordParameter from Json--------------"+jsonObject.getInt("maxRecordingTime")+jsonObject.getBoolean("audioSyncWifiOnly")+jsonObject.getBoolean("allowAudioRecording"));

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                }
            }, new Response.ErrorListener() {
                // Failures are ignored, and earlier saved settings stay in force.
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
            requestQueue.add(jsonObjectRequest);

        }

    }

    /**
     * Sends recording to the server
     * @param file audio file to upload
     * @param context app context
     * @param braratroReferenceNo unique reference number of customer
     */
    public void postRecording(final File file, Context context, final String braratroReferenceNo){

        if(context!=null){
            final AppDatabaseHelper helper=new AppDatabaseHelper(context);
            // The path carries the stored field operator id and the reference number, plus the
            // token.
            String url= "https://mob.fieldapp.example/"+bindToken(context,String.format("api/audiofile/%s/%s", AppPreferences.getInstance(context).getData("fo.id"), braratroReferenceNo));
            setCertifiedRequestQueue(context);
            // Uploads happen only when the connectivity text is "Wifi enabled". Otherwise nothing
            // is sent and the database status is not touched.
            if(NetworkCheck.getConnectivityStatusString(context).equalsIgnoreCase("Wifi enabled")){
                MultipartRequest request = new MultipartRequest(Request.Method.POST, url, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure resets the file's notify status to "0", keyed by the file
                        // name without its path.
                        helper.updateStatusMsgAudioNotify("0", file.getAbsoluteFile().getName());

                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 401) {

                                // On 401 only the token is refreshed. This upload is not retried
                                // here.
                                updateTokenInBackground();

                                System.out.print("Authontication Failed");
                            }
                            System.out.print("Sending file, Error response------------" + error.getMessage());
                        }

                    }
                }, new Response.Listener<String>() {


                    @Override
                    public void onResponse(String response) {
                        System.out.println("New Successful response of audio file when online created"+response);

                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String respCode = jsonObject.getString("ReturnCode");
                                // "ReturnCode" is compared as text, so "1" succeeds. A missing
                                // field throws and leaves the status as it was.
                                if ("1".equalsIgnoreCase(respCode)) {

                                    // The database row is removed first, and the file on disk is
                                    // deleted only if at least one row went away. This keeps a
                                    // tracked file from losing its data.
                                    long deletedRows = helper.deleteEntry(file.getAbsoluteFile().getName());

                                    if (deletedRows > 0) {
                                        System.out.println("File is deleted");

                                        System.out.println("Successful response of Audio File");

                                        boolean deleted = file.delete();
                                        System.out.println("File is deleted from file manager "+deleted);
                                    } else {
                                        System.out.println("Error in file Delete");
                                    }

                                }else {
                                    // Any other code marks the file as not notified ("0"), so its
                                    // record stays for a later attempt.
                                    helper.updateStatusMsgAudioNotify("0", file.getAbsoluteFile().getName());
                                }
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                    }
                }, file);

                System.out.println(file);
                // 30 s timeout, 2 retries, multiplier 1.0. Each retry adds the current timeout,
                // giving 30000, 60000 and 120000 ms.
                request.setRetryPolicy(new DefaultRetryPolicy(30000,2,(float) 1.0));
                requestQueue.add(request);
            }
        }
    }
//send the audiofile notification message(1st message) to server
    public void sendAudioFileNotification(Context context, String ivStrKey, String aesFileNameStr,String versionName,final File file,final String braratroReferenceNo) {
        // This field is assigned before the null check. The response callbacks read the
        // argument, so each updates the status of its own file.
        aesFileName = aesFileNameStr;
        // The URL, with its token, is built before the context is checked.
        String url="https://mob.fieldapp.example/"+bindToken(context, "api/audionotify");

        if(context!=null){
            // Storing the context lets updateAudioNotifyStatus and
            // updateToken, which read the field, use it later.
            this.context=context;
            // When offline, nothing is sent and the database status is left unchanged.
            if(SystemUtils.isConnectedToInternet(context)){
                setCertifiedRequestQueue(context);
                JSONObject payload = new JSONObject();
                try {

                    payload.put("IV", ivStrKey);
                    payload.put("FileName", aesFileNameStr);
                    payload.put("AppVersionCode", versionName);
                    System.out.print("Json Object of AudioNotify-----------" + payload);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                        url, payload, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {

                                // getString throws when "ReturnCode" is missing, so the status is
                                // not updated and no upload follows.
                                returnCode = response.getString("ReturnCode");
                                //update db
                                updateAudioNotifyStatus(returnCode, aesFileNameStr);

                                if ("1".equalsIgnoreCase(returnCode)) {
                                    //send the audio file when went online
                                    System.out.print("\nAudio Notify Successfully send to server when online");

                                    // The upload runs only after the server accepts the
                                    // notification, using the file and reference number passed to
                                    // this call.
                                    postRecording(file, context, braratroReferenceNo);
                                } else {
                                    System.out.print("\nAudio Notify error during send to server when online");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure records "0" for this file.
                        returnCode = "0";
                        updateAudioNotifyStatus(returnCode, aesFileNameStr);

                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 401) {
                                System.out.print("Authontication Failed");
                                updateTokenInBackground();

                            }
                        }

                    }
                }) {
                    // The headers are replaced with just a JSON content type.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    }
                };


                // 0 ms timeout with 1 retry. With multiplier 1.0 the timeout stays 0 on the retry,
                // and the HTTP stack decides what a zero timeout means.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        1,
                        (float) 1.0));

                requestQueue.add(jsonObjReq);
            }

        }

    }

    public void updateAudioNotifyStatus(String code,String fileName ){
        // This uses the context field, not an argument, so sendAudioFileNotification must have set
        // it first.
        AppDatabaseHelper helper=new AppDatabaseHelper(context);
        helper.updateStatusMsgAudioNotify(code,fileName);
    }

    /**
     * Sends field operators location to the server.
     * @param geolocation current location
     * @param age age of the location
     * @param accuracy accuracy of the location
     * @param provider source of location
     * @param createdDate created time of Event
     * @param listener App request callback
     * @param context App context
     */
    public void postLocation(String geolocation, double age, double accuracy, final String provider, String createdDate, AppRequest listener, final Context context) {
        // The field operator id is read before the null checks and goes into both the path and the
        // payload. No token is added.
        String fieldOperatorId= AppPreferences.getInstance(context).getData("fo.id");
        String url = "https://mob.fieldapp.example/" + String.format("api/FieldOperator/%s/FoTracker", fieldOperatorId);

        if(listener != null && context != null) {
            setCertifiedRequestQueue(context);
            VolleyErrorListener errorListener = new VolleyErrorListener();
            // The URL doubles as the request's tag.
            PostLocationRequest request = new PostLocationRequest(Request.Method.POST, url, errorListener, url, listener,context);
            JSONObject payload = new JSONObject();

            try {
                payload.put("FieldOperatorId", fieldOperatorId);
                payload.put("gpslocation", geolocation);
                payload.put("LocAge", age);
                payload.put("LocAccuracy", accuracy);
                payload.put("LocProvider", provider);
                payload.put("createddate", createdDate);
                System.out.println("Posting Location" + payload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON goes out as a string body set after construction. A JSONException here
            // leaves out the fields that were not yet added.
            request.setStringBody(payload.toString());
            requestQueue.add(request);
            errorListener.setRequestListener(listener, request);
            requestQueue.start();
            listener.onRequestStarted(request);
        }
    }

    /**
     * Registers the device of the user
     * @param username username of user
     * @param password password of user
     * @param deviceToken Unique token of device
     * @param deviceId Unique id of device
     * @param deviceModel Device model
     * @param listener Request callback
     * @param context app context
     */
    public void register(String username, String password, String deviceToken, String deviceId, String deviceModel, AppRequest listener, Context context) {
        System.out.println("In registration api call");
        // The username sits in the path and the body, and no token is added.
        String url = "https://mob.fieldapp.example/" + String.format("api/agents/%s/devices", username);

        if(listener != null && context != null) {
            setCertifiedRequestQueue(context);
            VolleyErrorListener errorListener = new VolleyErrorListener();
            RegisterRequest request = new RegisterRequest(Request.Method.POST, url, errorListener, url, listener);
            JSONObject payload = new JSONObject();
            try {
                payload.put("username", username);
                payload.put("password", password);
                payload.put("registrationtoken", deviceToken);
                payload.put("deviceuid", deviceId);
                payload.put("devicename", deviceModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            request.setStringBody(payload.toString());
            requestQueue.add(request);
            errorListener.setRequestListener(listener, request);
            requestQueue.start();
            listener.onRequestStarted(request);
            Log.e("","");
        }
    }

    /**
     * Create async request
     * @param serverQuery query to which request to be sent
     * @param listener request callback
     * @param context app context
     */
    public void performServerRequest(ServerQuery serverQuery, AppRequest listener, Context context) {
        // The query from ServerQuery is used as the path, with the token added.
        String url = "https://mob.fieldapp.example/" + bindToken(context, serverQuery.getQuery());

        if(listener != null && context != null) {
            setCertifiedRequestQueue(context);
            int method = Request.Method.POST;
            // Type 0 selects GET, and any other type is sent as POST.
            if(serverQuery.getType() == 0) method = Request.Method.GET;
            VolleyErrorListener errorListener = new VolleyErrorListener();
            ServerQueryRequest request = new ServerQueryRequest(method, url, errorListener, url, listener);
            // With no data, the request goes out without a body.
            if(serverQuery.getData() != null) {
                request.setStringBody(serverQuery.getData());
            }
            requestQueue.add(request);
            errorListener.setRequestListener(listener, request);
            requestQueue.start();
            listener.onRequestStarted(request);
        }
    }

    /**
     * Create synchronous request for the server
     * @param serverQuery query to which request to be sent
     * @param context app context
     * @return JSONObject response from the server
     */
    public RequestFuture<JSONObject> performServerRequestSynchronous(ServerQuery serverQuery, Context context) {
        BaseSynchronousRequest request;
        // The future is created before the context check and returned in every case.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = "https://mob.fieldapp.example/" +bindToken(context, serverQuery.getQuery());

        if(context != null) {
            setCertifiedRequestQueue(context);
            int method = Request.Method.POST;
            if(serverQuery.getType() == 0) method = Request.Method.GET;

            // The future serves as both the success and the error listener, so get() returns the
            // JSON or throws ExecutionException.
            request = new BaseSynchronousRequest(method, url, future, future);
            if(serverQuery.getData() != null) {
                // Plain data goes out as a string body. When an image is present, the request
                // becomes a multipart form.
                if(serverQuery.getImage() == null) {
                    request.setStringBody(serverQuery.getData());
                }
                else {
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    // The image becomes a binary part named "foo", typed image/JPEG, with a file
                    // name of the current time in milliseconds plus "_image.jpeg".
                    builder.addBinaryBody("foo", serverQuery.getImage(), ContentType.create("image/JPEG"), System.currentTimeMillis() + "_image.jpeg");
                    JSONObject jsonData = null;
                    try {
                        // The data must be a JSON object. Each top-level key becomes a text part
                        // whose value is the toString of its JSON value, so nested objects are
                        // sent as JSON text.
                        jsonData = new JSONObject(serverQuery.getData().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Iterator<?> keys = jsonData.keys();
                    while(keys.hasNext() ) {
                        String key = (String) keys.next();
                        try {
                            builder.addTextBody(key, jsonData.get(key).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    request.setHttpEntity(builder.build());
                }
            }
            // These log lines show the retry count and timeout that the request starts with.
            System.out.println("First: "+ request.getRetryPolicy().getCurrentRetryCount());
            System.out.println("First: "+ request.getRetryPolicy().getCurrentTimeout());
            requestQueue.add(request);

        }
        return future;
    }

    public RequestFuture<JSONObject> performServerRequestSynchronousforAudioNotify(Context context, String ivStrKey, String aesFileNameStr,String versionName) {
        // Unlike performServerRequestSynchronous, this returns null when context is null, so
        // callers must check for null before calling get().
        BaseSynchronousRequest request = null;
        RequestFuture<JSONObject> future=null;

        if(context != null) {

            String url = "https://mob.fieldapp.example/" + bindToken(context, "api/audionotify");
            future = RequestFuture.newFuture();
            setCertifiedRequestQueue(context);
            // The future is both listener and error listener. The payload matches
            // sendAudioFileNotification, but no database status is changed here.
            request = new BaseSynchronousRequest(Request.Method.POST, url, future, future);
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("IV", ivStrKey);
                jsonObj.put("FileName", aesFileNameStr);
                jsonObj.put("AppVersionCode", versionName);
                System.out.print("Json Object-----------" + jsonObj);

                request.setStringBody(jsonObj.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }



            System.out.println("First: "+ request.getRetryPolicy().getCurrentRetryCount());
            System.out.println("First: "+ request.getRetryPolicy().getCurrentTimeout());
            requestQueue.add(request);
        }
        return future;
    }



    /**
     * Checks with the server whether the device is still registered for the agent
     * and stores the result in the shared preferences
     * @param deviceId unique id of device
     * @param context app context
     * @param agentId unique identity of the agent
     */
    public void checkDeviceRegistration(final String deviceId,final Context context,final String agentId) {
        // Device and agent ids make up the path. No token and no body are sent.
        String url ="https://mob.fieldapp.example/"+String.format("api/unregister/%s/%s",deviceId,agentId);
        System.out.println("URL: "+url);
        // These preferences are captured by both callbacks below, which store the result there.
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        setCertifiedRequestQueue(context);
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject != null) {
                    System.out.println("Response for registration: "+jsonObject.toString());
                    try {
                        // optBoolean gives false when "returncode" is missing or not a boolean, so
                        // an incomplete answer counts as unregistered.
                        boolean registered = jsonObject.optBoolean("returncode");
                        System.out.println("ReturnCode: "+registered);
                        // getString throws when "Description" is missing, which skips the save, so
                        // "registered" keeps its earlier value.
                        System.out.println("Description: "+jsonObject.getString("Description"));
                        SharedPreferences.Editor editor =sharedPreferences.edit();
                        editor.putBoolean("registered",registered);
                        editor.commit();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null && error.networkResponse != null) {
                    // A 500 sets "server_error" to 1, and a 404 marks the device unregistered.
                    // Other codes and failures with no response store nothing.
                    if (error.networkResponse.statusCode == 500) {
                        Log.d("Registration exception", "500 Internal server error");
                        SharedPreferences.Editor editor=sharedPreferences.edit();
                        editor.putInt("server_error",1);
                        editor.commit();
                    }else if(error.networkResponse.statusCode == 404){
                        SharedPreferences.Editor editor =sharedPreferences.edit();
                        editor.putBoolean("registered",false);
                        editor.commit();

                    }
                }

            }
        });

        // Same policy as login: three tries with timeouts of 15000, 45000 and 135000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 2.0F));
        requestQueue.add(request);
    }

    /**
     * This sends the same payload as login but saves nothing and schedules no alarm. The
     * caller handles the token, as updateToken does.
     */
    public RequestFuture<JSONObject> loginSynchronous(String username, String deviceUID, String versionName, int versionCode, Context context) {
        BaseSynchronousRequest request;
        // The future is returned even when context is null, in which case no request is queued.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = "https://mob.fieldapp.example/api/authentication/login";
        System.out.println("In login synchronous");

        if(context != null) {
            setCertifiedRequestQueue(context);

            request = new BaseSynchronousRequest(Request.Method.POST, url, future, future);
            JSONObject payload = new JSONObject();
            try {
                payload.put("username", username);
                payload.put("deviceuid", deviceUID);
                payload.put("appversionname", versionName);
                payload.put("appversion", versionCode);
                payload.put("androidDeviceApiVersionNumber", SystemUtils.getDeviceApiLevel());
                payload.put("androidDeviceName", SystemUtils.getDeviceName());
                Log.e("Login API Details", payload.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The payload goes as a string body, and the future receives the parsed reply.
            request.setStringBody(payload.toString());
            requestQueue.add(request);


        }
        return future;
    }

}

package com.braratro.portallite.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.braratro.portallite.SendAudioFileQueueOffline;
import com.braratro.portallite.SplashActivity;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.data.objects.ServerQueryResponse;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.SystemUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * IntentService: intents are handled one at a time on a worker thread, which is why the blocking
 * future.get() calls are allowed here.
 */
public class PushQueryService extends IntentService  implements AppConstants {
    private static final String SERVICE_TAG = "PushQuery";

    private boolean scheduleExceedFlag=false;
    /**
     * 1 while queries are being pushed, 0 once a pass finishes; audio upload runs only at 0. An
     * offline run leaves it unchanged, so it stays at its initial 1 until the first online pass.
     */
    public static int pushQueryQueueFlag = 1;
    private boolean timeOutRequestFlag =false;
    /**
     * Starts at 2 and drops once per failure that has no network response. From 1 or lower, every
     * later attempt by this instance ends the pass: manual runs stop before sending, others after
     * one request.
     */
    private int socketTimedOutCount =2;

    private static final int MAX_RETRY_COUNT = 4;

    SharedPreferences prefs;
    private boolean socketTimeFlag=false;

    public PushQueryService() {
        super(SERVICE_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean internetConnected  = SystemUtils.isConnectedToInternet(getApplicationContext());
        if(internetConnected)
        {
            pushQueryQueueFlag = 1;

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            ServerQueryHelper serverQueryHelper = ServerQueryHelper.getInstance(getApplicationContext());

            int count = serverQueryHelper.getCount();

            if(count>0)
            {
                List<ServerQuery> queries = serverQueryHelper.pullServerQuery();

                int size = queries.size();

                if(size!=0)
                {

                    for (int i=0;i<size;i++)
                    {
                        socketTimeFlag = false;

                        //Retrying again if not able to send
                        boolean shouldRetry = true;
                        // retryCount is decremented before each attempt. The fourth iteration sets
                        // ExceededFlag and ends the loop but still sends once, so there are at
                        // most four requests per query.
                        int retryCount = MAX_RETRY_COUNT;
                        ServerQuery query = queries.get(i);
                        while (shouldRetry) {
                            retryCount--;
                            //Quit retrying and store the exceeded flag
                            if (retryCount <= 0) {
                                System.out.println("In retry count");
                                scheduleExceedFlag = true;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("ExceededFlag", scheduleExceedFlag);
                                editor.commit();
                                shouldRetry = false;
                            }
                            if (socketTimedOutCount <= 1)
                            {
                                socketTimeFlag=true;
                                boolean isManual = intent.getBooleanExtra("is_manual", false);

                                if(isManual){
                                    /**
                                     * Notify listeners about the timeout
                                     */
                                    Intent timeoutintent = new Intent( "SocketTimedOut" );
                                    LocalBroadcastManager.getInstance(PushQueryService.this).sendBroadcast(timeoutintent);
                                    // Leaves the while loop; socketTimeFlag is already set, so the
                                    // for loop stops too.
                                    break;
                                }
                            }



                            RequestFuture<JSONObject> future = RequestApi.getInstance().performServerRequestSynchronous(query, getApplicationContext());
                            JSONObject object = null;
                            try {

                                object = future.get();
                                // An empty code marks the last request as successful; 10000 marks
                                // an interrupted wait.
                                AppPreferences.getInstance(getApplicationContext()).saveData("last.error.code", "");

                            } catch (InterruptedException e) {
                                AppPreferences.getInstance(getApplicationContext()).saveData("last.error.code", "" + 10000);
                            } catch (ExecutionException e) {

                                VolleyError error = (VolleyError) e.getCause();
                                int errorCode;
                                if (error != null && error.networkResponse != null) {
                                    errorCode = error.networkResponse.statusCode;
                                    AppPreferences.getInstance(getApplicationContext()).saveData("last.error.code", "" + errorCode);
                                    // After refreshing the token the loop retries, since
                                    // shouldRetry is left true.
                                    if (errorCode == 401)
                                    {
                                        //session error code, trying to get the session token
                                        updateToken();
                                    }
                                    else if(errorCode == 500)
                                    {
                                        Log.d("Push Query service", "Server error");
                                        // 500 and 403 give up on this query only and move on to
                                        // the next. Status codes not listed here keep retrying.
                                        shouldRetry = false;
                                    }
                                    else if(errorCode == 403)
                                    {
                                        System.out.println("403 found");
                                        shouldRetry=false;
                                        scheduleExceedFlag = true;

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ExceededFlag", scheduleExceedFlag);
                                        editor.apply();

                                    }
                                    else if(errorCode == 404)
                                    {
                                        System.out.println("404  not found");
                                        Log.d("Push Query service", "not found error");
                                        // After logout the remaining queries are still attempted.
                                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity
                                        // from a service context.
                                        shouldRetry = false;
                                        //Stopping alarm
                                        SystemUtils.turnOffAlarmManager(this);
                                        AppPreferences.getInstance(this).setLoggedIn(false);
                                        Intent splashIntent = new Intent(this, SplashActivity.class);

                                        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(splashIntent);
                                    }
                                }
                                else {
                                    // No network response, such as a timeout or a lost connection,
                                    // ends the pass after this attempt.
                                    socketTimedOutCount--;

                                    socketTimeFlag=true;

                                    boolean isManual = intent.getBooleanExtra("is_manual", false);
                                    if(isManual){

                                        Intent timeoutintent = new Intent( "SocketTimedOut" );
                                        LocalBroadcastManager.getInstance(PushQueryService.this).sendBroadcast(timeoutintent);
                                        break;
                                    }
                                }
                            }
                            if (object != null)
                            {
                                ServerQueryResponse serverQueryResponse = new Gson().fromJson(object.toString(), ServerQueryResponse.class);

                                // Only ReturnCode 1 deletes the query; any other reply counts as a
                                // failed attempt and is retried.
                                if (serverQueryResponse != null && serverQueryResponse.ReturnCode == 1)
                                {
                                    Log.e("Record sync syccess","Record sync syccess"+query.getId());
                                    System.out.println("Query id: "+query.getId());
                                    serverQueryHelper.deleteQuery(query.getId());
                                    shouldRetry = false; // Successfully sent, hence no need to retry
                                }
                            }
                            if(socketTimeFlag){
                                System.out.println("Loop breaking at while");
                                break;
                            }
                        }

                        if(socketTimeFlag){
                            System.out.println("Loop breaking at for");
                            break;
                        }
                    }
                }

            }
            pushQueryQueueFlag=0;
            Log.e("pushqueryautomatedsync","in push query automated sync");

            boolean isManual = intent.getBooleanExtra("is_manual", false);

            // Tells a manual caller that queries are still queued.
            if(isManual && serverQueryHelper.getCount() > 0){
                Intent intent1 = new Intent( "is_manual" );
                LocalBroadcastManager.getInstance(PushQueryService.this).sendBroadcast(intent1);
            }

        }

        /**
         * Upload queued audio files
         */
        if(SystemUtils.isConnectedToInternet(PushQueryService.this) && pushQueryQueueFlag == 0){
            // pushQueryQueueFlag is 0 only when a pass has run in this or an earlier intent.
            sendAudioRecordFile();
        }

    }
    public void sendAudioRecordFile(){
        AppDatabaseHelper databaseHelper = new AppDatabaseHelper(PushQueryService.this);

        int offlineAudioRecordCount = databaseHelper.checkRecordInAudioTable();

        Log.e("offlineAudioRecordCount","offlineAudioRecordCount----"+offlineAudioRecordCount);

        Intent serviceIntentForAudio = new Intent(getApplicationContext(), SendAudioFileQueueOffline.class);
        // The upload service is started only when the audio table has rows.
        if(offlineAudioRecordCount > 0){
            startService(serviceIntentForAudio);
        }

    }

    //Requesting new session token
    private boolean updateToken()
    {
        boolean isLoggedIn = false;

        String username = AppPreferences.getInstance(getApplicationContext()).getData("fo.id");
        // Blocks until login finishes, using the stored "fo.id".
        RequestFuture<JSONObject> future = RequestApi.getInstance().loginSynchronous(username, SystemUtils.getDeviceId(PushQueryService.this, username), SystemUtils.getVersionName(PushQueryService.this), SystemUtils.getVersionCode(PushQueryService.this), getApplicationContext());
        try {
            JSONObject object = future.get();
            // A reply without SessionToken stores an empty token.
            String token = object.optString("SessionToken");
            AppPreferences.getInstance(getApplicationContext()).saveData("token", token);
            isLoggedIn = true;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return isLoggedIn;
    }
}

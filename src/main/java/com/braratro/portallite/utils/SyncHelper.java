/*
 * Runs a sync as a chain of network requests. sync() fetches today's accounts for the stored
 * agent, and each completed request then sends the next of seven code-list requests; the
 * completion after the last one reports success. The helper passes itself to RequestApi as the
 * callback, so currentRequestIndex and isRetryPosted carry progress between callbacks.
 */
package com.braratro.portallite.utils;

import android.content.Context;

import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.BaseTask;
import com.braratro.portallite.network.requests.RequestApi;

public class SyncHelper implements AppRequest {

    /**
     * NO_ERROR only means the first request was sent; the outcome arrives later through
     * SyncListener.
     */
    public static final int ERROR_PENDING_POST = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int NO_ERROR = 0;

    private int currentRequestIndex;
    Context context;
    SyncListener mListener;
    private boolean isRetryPosted;
	/**
	 * Static, so shared by all instances. It is set to 1 on every sync() call, including calls
	 * that return an error, and to 0 only when success reaches a non-null listener.
	 */
	public static int backgroundActivityQueue=1;
    public SyncHelper(Context context, SyncListener listener) {
        this.context = context;
        this.mListener = listener;
        currentRequestIndex = 0;
        isRetryPosted = false;
    }

    /**
     * Starts only when online and no server queries are pending. Error returns do not call the
     * listener. Each call starts again from the account fetch.
     */
    public int sync() {
		backgroundActivityQueue=1;
        currentRequestIndex = 0;
        isRetryPosted = false;
        if(SystemUtils.isConnectedToInternet(context)) {
            //Start request for sync again
            if(ServerQueryHelper.getInstance(context).getCount() == 0) {
                String todayDate = AppUtils.getTodayDate(AppUtils.SQL_DATE_FORMAT);
                String agentNumber = AppPreferences.getInstance(context).getData("fo.id");
                RequestApi.getInstance().getAccounts(todayDate, agentNumber, this, context);
            } else {
                return ERROR_PENDING_POST;
            }
        } else {
            return ERROR_NETWORK;
        }
        return NO_ERROR;
    }

    /**
     * Maps indexes 0 to 6 to one code-list request each and returns false past 6. For example,
     * after the accounts reply index 0 sends "abort" and becomes 1, and the reply to
     * "homeownerstatus" finds index 7, so the chain ends.
     */
    private boolean syncCodes(int requestIndex) {
        switch(requestIndex) {
            case 0:
                RequestApi.getInstance().getCodes("abort", this, context);
                return true;
            case 1:
                RequestApi.getInstance().getCodes("instructiontype", this, context);
                return true;
            case 2:
                RequestApi.getInstance().getCodes("paymentfrequency", this, context);
                return true;
            case 3:
                RequestApi.getInstance().getCodes("paymenttype", this, context);
                return true;
            case 4:
                RequestApi.getInstance().getCodes("report", this, context);
                return true;
            case 5:
                RequestApi.getInstance().getCodes("query", this, context);
                return true;
            case 6:
                RequestApi.getInstance().getCodes("homeownerstatus", this, context);
                return true;

        }
        return false;
    }


    @Override
    public <T> void onRequestStarted(BaseTask<T> task) {
        // The tag is cast to String, so every task reported here must carry a String tag.
        if(((String) task.getTag()).contentEquals("GET_SCHEDULE")) {
            if(mListener != null) {
                mListener.onSyncStart();
            }
        }
    }

    @Override
    public <T> void onRequestCompleted(BaseTask<T> task) {
        // Any completion moves the chain forward, whichever task finished, and the index is raised
        // only after the next request has been sent.
        if(syncCodes(currentRequestIndex)) {
            currentRequestIndex++;
        } else {
            if(mListener != null) {
			backgroundActivityQueue=0;
                mListener.onSyncSuccessful();
            }
        }
    }

    @Override
    public <T> void onRequestFailed(BaseTask<T> task) {
        // Only the first failure per sync reaches the listener. onSyncAuthFail follows only a
        // 401.
        if(!isRetryPosted) {
            // Nothing here sends another request, so after a failure the chain stops until sync()
            // is called again, which also clears this flag.
            isRetryPosted = true;
            if(mListener != null) {
                mListener.onSyncFailed();
                if(task.getResponseCode() == 401) {
                    System.out.println("Updating the token when sync is called");
                    mListener.onSyncAuthFail();
                }
            }
        }
    }

    /**
     * Login and server-down events are ignored; a sync reports only through the request callbacks.
     */
    @Override
    public void onServerDown() {

    }

    @Override
    public void onLoginStarted() {

    }

    @Override
    public void onLoginCompleted() {

    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public void onMinimumAppVersion() {

    }

    public interface SyncListener {
        public void onSyncStart();
        public void onSyncAuthFail();
        public void onSyncSuccessful();
        public void onSyncFailed();
    }
}

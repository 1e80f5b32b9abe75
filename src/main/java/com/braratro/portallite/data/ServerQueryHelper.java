/*
 * Queues outgoing server requests as rows in a ServerQueryApi table and starts PushQueryService to
 * send them when the device is online. pushServerQuery maps a ServerQuery onto the query,
 * post_data, type, date_time and image columns, and the pull methods rebuild ServerQuery objects
 * from those columns plus _id. AsyncTask wrappers run the storage work off the main thread and
 * report back through OnServerQueryChangeListener. Inserting with isRegistered true also starts a
 * push attempt once the row is saved. The stored context comes from the first getInstance call and
 * is used to check connectivity and start the service.
 */
package com.braratro.portallite.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.braratro.portallite.data.database.ServerQueryApi;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.services.PushQueryService;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerQueryHelper implements AppConstants {
    private ServerQueryApi serverQueryApi;
    /**
     * Created by the first getInstance call; the context passed then is kept for the life of the
     * instance.
     */
    private static ServerQueryHelper mInstance;
    private Context mContext;

    /**
     * Each callback is called from onPostExecute of the matching task, so it runs on the main
     * thread.
     */
    public interface OnServerQueryChangeListener {
        public void onPullAllQuery(ArrayList<ServerQuery> query);

        public void onPullQuery(ServerQuery query);

        public void onPushQuery();

        public void onDeleteQuery();
    }

    Intent serviceIntentForAudio;

    public static ServerQueryHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ServerQueryHelper(context);
        }
        return mInstance;
    }

    public ServerQueryHelper(Context context) {
        serverQueryApi = new ServerQueryApi(context);
        mContext = context;
    }

    /**
     * Stores the query in the background, then notifies the listener; with isRegistered true it
     * then tries to start an automatic push.
     */
    public void pushQuery(ServerQuery query, OnServerQueryChangeListener listener, boolean isRegistered) {
        InsertQueryTask push = new InsertQueryTask(query, listener, isRegistered);
        push.execute();
    }

    public void deleteQuery(int id, OnServerQueryChangeListener listener) {
        DeleteQueryTask delete = new DeleteQueryTask(id, listener);
        delete.execute();
    }

    public void pullQuery(OnServerQueryChangeListener listener) {
    }

    public void pullAllQuery(OnServerQueryChangeListener listener) {
        GetAllQueryTask pull = new GetAllQueryTask(listener);
        pull.execute();
    }

    public void deleteAll() {
        serverQueryApi.clear();
    }

    public int getCount() {
        return serverQueryApi.count();
    }

    /**
     * Returns all queued rows in cursor order, or an empty list when there are none. Unlike
     * pullServerQuery, errors while reading the cursor reach the caller.
     */
    public ArrayList<ServerQuery> pullAllServerQuery() {
        ArrayList<ServerQuery> queryArray = new ArrayList<ServerQuery>();
        Cursor data = serverQueryApi.getAllData();

        if (data != null) {
            data.moveToFirst();

            if (data.getCount() > 0) {
                do {
                    ServerQuery query = new ServerQuery(data.getInt(data.getColumnIndex("_id")), data.getString(data
                            .getColumnIndex("query")), data.getString(data.getColumnIndex("post_data")), data.getInt(data
                            .getColumnIndex("type")), data.getString(data.getColumnIndex("date_time")), data.getBlob(data
                            .getColumnIndex("image")));
                    queryArray.add(query);
                } while (data.moveToNext());
            }
            data.close();
        }

        return queryArray;
    }

    /**
     * Reads the same rows as pullAllServerQuery but swallows any error and returns the rows read
     * up to that point. The cursor is always closed in finally.
     */
    public List<ServerQuery> pullServerQuery() {
        List<ServerQuery> queryArray = null;
        Cursor data = null;
        try {
            queryArray = new ArrayList<ServerQuery>();
            data = serverQueryApi.getAllData();

            if (data != null && data.moveToFirst()) {
                do {
                    if (data.getCount() > 0) {
                        ServerQuery query = new ServerQuery(data.getInt(data.getColumnIndex("_id")), data.getString(data
                                .getColumnIndex("query")), data.getString(data.getColumnIndex("post_data")), data.getInt(data
                                .getColumnIndex("type")), data.getString(data.getColumnIndex("date_time")), data.getBlob(data
                                .getColumnIndex("image")));
                        queryArray.add(query);
                    }
                } while (data.moveToNext());
            }
        } catch (Throwable t) {
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return queryArray;
    }

    public ServerQuery pullServerQueryData() {

        ServerQuery query = null;
        ArrayList<ServerQuery> queryArray = new ArrayList<ServerQuery>();

        Cursor data = serverQueryApi.getAllData();
        // Only the first stored query is read; an empty table yields null
        if (data != null && data.moveToFirst()) {
            query = new ServerQuery(data.getInt(data.getColumnIndex("_id")), data.getString(data.getColumnIndex("query")), data
                    .getString(data.getColumnIndex("post_data")), data.getInt(data.getColumnIndex("type")), data
                    .getString(data.getColumnIndex("date_time")), data.getBlob(data.getColumnIndex("image")));
        }

        if (data != null) {
            data.close();
        }
        return query;
    }

    /**
     * Copies the query's fields into their columns without _id. Returns whatever
     * serverQueryApi.insert returns.
     */
    public int pushServerQuery(ServerQuery data) {
        ContentValues value = new ContentValues();
        value.put("type", data.getType());
        value.put("query", data.getQuery());
        value.put("post_data", data.getData());
        value.put("date_time", data.getDate());
        value.put("image", data.getImage());

        return serverQueryApi.insert(value);
    }

    public void deleteQuery(int id) {
        serverQueryApi.delete(id);
    }

    public void sendRecording() {
    }

    /**
     * Starts PushQueryService only when there is a connection; offline, the rows stay queued until
     * a later call. The is_manual extra is added only when true, so an automatic push sends an
     * intent without it.
     */
    public void tryToPushOnNetwork(boolean isManual) {
        boolean isConnected = SystemUtils.isConnectedToInternet(mContext);

        if (isConnected) {
            Intent serviceIntent = new Intent(mContext, PushQueryService.class);

            if (isManual) {
                serviceIntent.putExtra("is_manual", isManual);
            }
            mContext.startService(serviceIntent);
        }
    }

    /**
     * The push attempt happens in onPostExecute, after doInBackground has saved the row, so the
     * service can find the new query.
     */
    private class InsertQueryTask extends AsyncTask<Void, Void, Integer> {
        OnServerQueryChangeListener listener;
        ServerQuery data;

        boolean isRegistered;

        public InsertQueryTask(ServerQuery data, OnServerQueryChangeListener listener, boolean isRegistered) {
            this.listener = listener;
            this.data = data;
            this.isRegistered = isRegistered;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return pushServerQuery(data);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (listener != null) {
                listener.onPushQuery();
            }

            if (isRegistered) {
                // Passes false so this push counts as automatic rather than manual.
                tryToPushOnNetwork(false);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Deletes one queued row by its _id in the background, then calls onDeleteQuery.
     */
    private class DeleteQueryTask extends AsyncTask<Void, Void, Void> {
        OnServerQueryChangeListener listener;
        int id;

        public DeleteQueryTask(int id, OnServerQueryChangeListener listener) {
            this.listener = listener;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            deleteQuery(id);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onDeleteQuery();
            }
            super.onPostExecute(result);
        }
    }

    private class GetQueryTask extends AsyncTask<Void, Void, ServerQuery> {
        OnServerQueryChangeListener listener;

        public GetQueryTask(OnServerQueryChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected ServerQuery doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(ServerQuery result) {
            if (listener != null) {
                listener.onPullQuery(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Hands the listener the list from pullAllServerQuery, which is empty rather than null when
     * nothing is queued.
     */
    private class GetAllQueryTask extends AsyncTask<Void, Void, ArrayList<ServerQuery>> {
        OnServerQueryChangeListener listener;

        public GetAllQueryTask(OnServerQueryChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected ArrayList<ServerQuery> doInBackground(Void... params) {
            return pullAllServerQuery();
        }

        @Override
        protected void onPostExecute(ArrayList<ServerQuery> result) {
            if (listener != null) {
                listener.onPullAllQuery(result);
            }

            super.onPostExecute(result);
        }
    }
}

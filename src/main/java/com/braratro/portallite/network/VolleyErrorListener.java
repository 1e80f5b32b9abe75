/*
 * Volley error callback that reports any failure to the stored AppRequest together with the stored
 * task. One of the setters must run before a failure arrives, or listener is null.
 */
package com.braratro.portallite.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.braratro.portallite.fragments.RegisterFragment;

/**
 * Handles the error response of volley by reporting the failed task
 * to the request listener.
 */
public class VolleyErrorListener extends RegisterFragment implements
		Response.ErrorListener
{
	AppRequest listener;
	BaseTask<?> task;
	private SharedPreferences prefs;
	Context context;

	public void setRequestListener(AppRequest requestListener,
			BaseTask<?> task)
	{
		this.listener = requestListener;
		this.task = task;
	}

	public void setLoginRequestListener(AppRequest requestListener,
			BaseTask<?> task, Context context)
	{
		this.listener = requestListener;
		this.task = task;
		this.context = context;
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		// The VolleyError is not passed on; listeners read the status code and body from the task,
		// which parseNetworkError has already filled in.
		listener.onRequestFailed(task);
	}
}

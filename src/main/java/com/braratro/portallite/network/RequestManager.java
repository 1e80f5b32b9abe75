/*
 * Keeps one process-wide Volley queue, created on the first call. A later call that supplies an
 * HttpStack rebuilds the queue if it was first built without one.
 */
package com.braratro.portallite.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

public class RequestManager
{

	private static RequestQueue mRequestQueue;
	
	/**
	 * Once this is true, later calls never replace the queue, so at most one rebuild happens.
	 */
	private static boolean isStackFound = false;
	
	public static RequestQueue getRequestQueue(Context context, HttpStack stack)
	{
		if (mRequestQueue == null) 
		{
			if(stack != null)
			{
				mRequestQueue = Volley.newRequestQueue(context, stack);
				isStackFound = true;
			}
			else
			{
				mRequestQueue = Volley.newRequestQueue(context);
				isStackFound = false;
			}
		}
		else
		{
			// Replace a queue built without a stack once a stack is supplied
			if(stack != null && !isStackFound)
			{
				mRequestQueue = Volley.newRequestQueue(context, stack);
				isStackFound = true;
			}
		}
		
		return mRequestQueue;
	}
}

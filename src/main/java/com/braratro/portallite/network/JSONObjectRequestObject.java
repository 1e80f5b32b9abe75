/*
 * Volley request that parses the response body as one JSON object and otherwise follows the same
 * BaseTask path as the array request. The parsed object reaches the listener only after
 * processData posts to the main thread.
 */
package com.braratro.portallite.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that parses its response as a JSON object.
 */
public class JSONObjectRequestObject extends BaseTask<JSONObject>
{
	public JSONObjectRequestObject(int method, String url, Response.ErrorListener listener, String requestTag,
			AppRequest requestListener)
	{
		super(method, url, listener,requestTag,requestListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) 
	{
		// Captured before parsing so getResponseCode also reports successful statuses.
		mResponseCode = response.statusCode;

		JSONObject json;
		try 
		{
			// Uses the platform default charset, not PROTOCOL_CHARSET.
			String resString = new String(response.data);
			json = new JSONObject(resString);

		} 
		catch (JSONException je) 
		{
			je.printStackTrace();
			// Non-JSON text, or a top-level array, is reported as an error that carries the raw
			// response.
			return Response.error(new VolleyError(response));
		}

		return Response.success(json, getCacheEntry());
	}

	@Override
	public void processData()
	{
		sendMessage();
	}

}

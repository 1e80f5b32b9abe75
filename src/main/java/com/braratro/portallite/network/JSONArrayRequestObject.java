/*
 * Volley request that parses the response body as a JSON array. On success, BaseTask stores the
 * array and passes the task to RequestPoolManager. processData then posts completion to the
 * listener through the main-thread handler.
 */
package com.braratro.portallite.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayRequestObject extends BaseTask<JSONArray>
{

	public JSONArrayRequestObject(int method, String url, Response.ErrorListener listener,String requestTag,
			AppRequest requestListener)
	{
		super(method, url, listener,requestTag,requestListener);
	}

	public JSONArrayRequestObject(int method, String url, Response.ErrorListener listener)
	{
		super(method, url, listener);
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(
			NetworkResponse response)
	{
		// Records the status here as well, because parseNetworkError only sets it for failed
		// responses.
		mResponseCode = response.statusCode;

		JSONArray json;
		try 
		{
			String resString = new String(response.data);
			json = new JSONArray(resString);

		} 
		catch (JSONException je) 
		{
			je.printStackTrace();
			// A body that is valid JSON but not an array, such as {"a":1}, also ends up here, so
			// the error listener fires.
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

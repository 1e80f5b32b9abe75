package com.braratro.portallite.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Request that parses its response as a JSON array; created without
 * a request tag or request listener.
 */
public class UntaggedJSONArrayRequestObject extends BaseTask<JSONArray>
{

	/**
	 * No tag or AppRequest is set, so deliverResponse() skips the callback unless
	 * setRequestListener is called first.
	 */
	public UntaggedJSONArrayRequestObject(int method, String url, Response.ErrorListener listener)
	{
		super(method, url, listener);
	}
	
	@Override
	public void processData()
	{
		sendMessage();
	}
	
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
	{
		// The status is stored before parsing, so getResponseCode is set even when parsing fails.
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
			// A body that is not a JSON array goes to the error listener instead.
			return Response.error(new VolleyError(response));
		}

		return Response.success(json, getCacheEntry());
	}
}

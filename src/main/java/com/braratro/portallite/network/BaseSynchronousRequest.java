package com.braratro.portallite.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that parses its response as a JSON object and hands it
 * to a listener when the network request is complete.
 */
public class BaseSynchronousRequest extends Request<JSONObject> 
{
	/**
	 * Must be non-null: deliverResponse calls it without a check.
	 */
	private final Response.Listener<JSONObject> mListener;
	/**
	 * Set only in parseNetworkError, so it stays 0 after a successful parse.
	 */
	private int mResponseCode;
	
	protected HttpEntity mEntity;
	protected String mStringBody;
    protected static final String PROTOCOL_CHARSET = "utf-8";
    
    /** Content type for request. */
    protected static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    
    /** Default socket timeout in milliseconds */
    protected static final int MY_SOCKET_TIMEOUT_MS = 15000;

    /** Default number of retries */
    protected static final int DEFAULT_MAX_RETRIES = 0;
    /** Default back off multiplier */
    protected static final int DEFAULT_BACKOFF_MULT = 2;
    
    private String mErrorResponse;
    
    /**
     * Constructor for making a request.
     * 
     * @param method
     * @param url
     * @param listener
     * @param errorListener
     */
    public BaseSynchronousRequest(int method, String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) 
    {
		super(method, url, errorListener);

		this.mListener = listener;

		// Every call goes to the network, and Volley's cache is skipped.
		this.setShouldCache(false);

		// Each attempt gets 15 s and there are no retries, so one timeout ends the request. The
		// multiplier only matters if retries are raised.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);

		this.setRetryPolicy(policy);
	}
    
    @Override
	protected void deliverResponse(JSONObject response) 
	{
        mListener.onResponse(response);
    }
    
    /**
     * Adds a string body to the request.
     * 
     * @param body
     */
    public void setStringBody(String body)
    {
        mStringBody = body;
    }
    
    /**
     * Gets the string body from the request.
     * 
     * @return
     */
    public String getStringBody()
    {
        return mStringBody;
    }
    
    /**
     * Adds an HTTP entity to the request.
     * 
     * @param entity
     */
    public void setHttpEntity(HttpEntity entity)
    {
    	mEntity = entity;
    }
    
    /**
     * Gets the HTTP entity from the request
     * 
     * @return
     */
    public HttpEntity getHttpEntity()
    {
    	return mEntity;
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError 
    {
    	HashMap<String,String> headers = new HashMap<String,String>();
    	// The header is always plain JSON, even when an entity gives getBodyContentType a
    	// different type.
    	headers.put("Content-Type", "application/json");
    	
    	return headers;
    }
    
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) 
    {    
    	NetworkResponse res = volleyError.networkResponse;
		// A null response means no reply arrived, for example on a timeout or no connection. The
		// code and error body then keep their previous values.
		if(res != null)
		{
			mResponseCode = res.statusCode;
			if(res.data != null)
			{
				setErrorResponse(new String(res.data));
			}
		}
		
        return super.parseNetworkError(volleyError);
    }
    
    private void setErrorResponse(String errorResponse) 
    {
		mErrorResponse = errorResponse;
	}
    
	/**
     * Gets the error response from the request
     * 
     * @return
     */
    public String getErrorResponse()
    {
    	return mErrorResponse;
    }
    
    @Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) 
	{
		JSONObject json;
		try 
		{
			String resString = new String(response.data);
			json = new JSONObject(resString);

		} 
		catch (JSONException je) 
		{
			je.printStackTrace();
			// Malformed JSON is reported to the error listener instead of mListener.
			return Response.error(new VolleyError(response));
		}

		return Response.success(json, getCacheEntry());
	}

    @Override
    public String getBodyContentType() 
	{
        // A set entity supplies its own type, which must be non-null. Otherwise the type is JSON
        // in UTF-8.
        return mEntity == null ? PROTOCOL_CONTENT_TYPE : mEntity.getContentType().getValue();
    }
    
    public int getResponseCode()
    {
    	return mResponseCode;
    }
    
    @Override
    public byte[] getBody() throws AuthFailureError 
    {
    	// The entity wins over the string body. With neither set, null is returned and no body is
    	// sent.
    	byte[] body = null;	
        // Multipart request takes priority.
        if (mEntity != null) 
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try 
            {
                mEntity.writeTo(bos);
            } 
            catch (IOException e) 
            {
                // A write failure is only logged, and the bytes already written are still
                // returned.
                VolleyLog.e("IOException writing to ByteArrayOutputStream");
            }
            body = bos.toByteArray();
        }
        else
        {      
	        try 
	        {
	        	if(mStringBody != null)
	        		body = mStringBody.getBytes(PROTOCOL_CHARSET);
	        } 
	        catch (UnsupportedEncodingException uee) 
	        {
	            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
	                    mStringBody, PROTOCOL_CHARSET);
	        }
        }     
        
        return body;
    }
}

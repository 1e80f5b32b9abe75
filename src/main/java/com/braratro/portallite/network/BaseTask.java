package com.braratro.portallite.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.braratro.portallite.utils.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseTask holds information about the request and also provides
 * a callback method that will be called when the network request
 * is complete.
 */
public abstract class BaseTask<T> extends Request<T> implements AppConstants
{
	/**
	 * Returned by getParams. The getBody override below builds the body only from mEntity or
	 * mStringBody.
	 */
	protected Map<String, String> mBundle;
	protected String requestTag;
	protected AppRequest requestListener;

	protected HttpEntity mEntity;
	protected T mResponse;
	protected String mErrorResponse;
	protected String mStringBody;
	/**
	 * getHeaders returns this map as is. Unlike BaseSynchronousRequest, no Content-Type is added
	 * here.
	 */
	protected Map<String, String> headers = new HashMap<String, String>();
	protected String mStatusMsg;

	/**
	 * Not assigned in this class, so it stays false and empty unless a subclass sets it.
	 */
	protected boolean status = false;
	protected String message = "";

	protected Handler mHandler;
	protected int mResponseCode;

	protected static final String PROTOCOL_CHARSET = "utf-8";

	/**
	 * Content type for request.
	 */
	protected static final String PROTOCOL_CONTENT_TYPE = String.format(
			"application/json; charset=%s", PROTOCOL_CHARSET);

	/**
	 * Default socket timeout in milliseconds
	 */
	protected static final int MY_SOCKET_TIMEOUT_MS = 15000;

	/**
	 * Default number of retries
	 */
	protected static final int DEFAULT_MAX_RETRIES = 2;
	/**
	 * Default back off multiplier
	 */
	protected static final int DEFAULT_BACKOFF_MULT = 2;

	/**
	 * Constructor for making a request.
	 * 
	 * @param method
	 * @param url
	 * @param listener
	 */
	public BaseTask(int method, String url, Response.ErrorListener listener)
	{
		super(method, url, listener);
		this.setShouldCache(false);
		// The first timeout is 15 s, with up to 2 retries. Volley adds timeout × 2 before each
		// retry: 15 s, then 45 s, then 135 s, about 195 s at worst.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(
				MY_SOCKET_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);

		this.setRetryPolicy(policy);
	}

	public BaseTask(int method, String url, Response.ErrorListener listener,
			String requestTag, AppRequest requestListener)
	{
		this(method, url, listener);
		this.requestTag = requestTag;
		this.requestListener = requestListener;
		// The Volley tag lets cancelAll(tag) drop every request sharing it. setRequestTag later
		// changes only the field, not this tag.
		setTag(requestTag);
	}

	/*
	 * Adding the bundle parameters to the request
	 * @see com.android.volley.Request#getParams()
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError
	{
		return mBundle;
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError)
	{
		NetworkResponse res = volleyError.networkResponse;
		// A null response leaves the code and both messages unchanged.
		if (res != null)
		{
			mResponseCode = res.statusCode;
			try
			{
				String resString = new String(res.data);
				// The Description field of a JSON error body becomes the status message. A
				// non-JSON body is only logged.
				String description = new JSONObject(resString)
						.getString("Description");
				setStatusMessage(description);
			}
			catch (JSONException je)
			{
				je.printStackTrace();
			}
			// When a body exists, its raw text is stored as the error response and also replaces
			// the Description just set.
			if (res.data != null)
			{
				setErrorResponse(new String(res.data));
				setStatusMessage(new String(res.data));
			}
		}

		return super.parseNetworkError(volleyError);
	}

	private void setStatusMessage(String statusMessage)
	{
		mStatusMsg = statusMessage;
	}

	/**
	 * Sets the request listener to the request after initializing it with a
	 * listener class.
	 * 
	 * @param requestListener
	 */
	public void setRequestListener(AppRequest requestListener)
	{
		this.requestListener = requestListener;
	}

	/**
	 * Gets the request listener attached to the request.
	 * 
	 * @return
	 */
	public AppRequest getRequestListener()
	{
		return requestListener;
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
	 * Adds the request tag.
	 * 
	 * @param requestTag
	 */
	public void setRequestTag(String requestTag)
	{
		this.requestTag = requestTag;
	}

	/**
	 * Gets the request tag.
	 * 
	 * @return
	 */
	public String getRequestTag()
	{
		return requestTag;
	}

	/**
	 * Get the status of the parsing
	 * 
	 * @return
	 */

	public boolean getStatus()
	{
		return status;
	}

	/**
	 * Get the success or failure message of the parsing
	 * 
	 * @return
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Get the bundle attached to the request.
	 * 
	 * @return
	 */
	protected Map<String, String> getBundle()
	{
		return mBundle;
	}

	/**
	 * Sets the bundle to the request which acts as the parameters for the
	 * request.
	 * 
	 * @param bundle
	 */
	protected void setBundle(Map<String, String> bundle)
	{
		mBundle = bundle;
	}

	@Override
	public Map<String, String> getHeaders() 
	{
		return headers;
	}

	/**
	 * Add the title and the content for the header.
	 * 
	 * @param title
	 * @param content
	 */
	protected void setHeader(String title, String content)
	{
		headers.put(title, content);
	}
	
	/**
	 * Gets the response from the request
	 * 
	 * @return
	 */
	public T getResponse()
	{
		return mResponse;
	}

	protected void setResponse(T response)
	{
		mResponse = response;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	protected void setErrorResponse(String errorResponse)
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
	public String getBodyContentType()
	{
		// A set entity supplies its own type, which must be non-null. Otherwise the type is JSON
		// in UTF-8.
		return mEntity == null ? PROTOCOL_CONTENT_TYPE : mEntity
				.getContentType().getValue();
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
				if (mStringBody != null)
					body = mStringBody.getBytes(PROTOCOL_CHARSET);
			}
			catch (UnsupportedEncodingException uee)
			{
				VolleyLog.wtf(
						"Unsupported Encoding while trying to get the bytes of %s using %s",
						mStringBody, PROTOCOL_CHARSET);
			}
		}

		return body;
	}
	
	protected void sendMessage()
	{
		// Bound to the main looper, so deliverResponse() and the listener run on the UI thread
		// whatever thread calls this. A new handler is made on each call.
		mHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				deliverResponse();
				System.out.println("In send message of volley");
			}
		};

		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Only stores the result and passes the task to RequestPoolManager. onRequestCompleted is
	 * reached only through deliverResponse() below.
	 */
	@Override
	protected void deliverResponse(T response)
	{
		setResponse(response);
		RequestPoolManager.getInstance().executeRequest(this);
	}

	protected void deliverResponse()
	{
		// With no listener set, completion is dropped without notice.
		if (requestListener != null)
			requestListener.onRequestCompleted(this);
		System.out.println("In deliver Response");
	}

	/**
	 * Every subclass here implements this by calling sendMessage.
	 */
	public abstract void processData();
	
	public void finish()
	{
		
	}
	
	public String getStatusMessage()
	{
		return mStatusMsg;
	}
}

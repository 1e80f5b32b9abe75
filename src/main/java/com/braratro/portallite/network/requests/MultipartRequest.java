/*
 * A Volley request that posts one file as a multipart form and delivers the raw reply text to a
 * listener. The entity is built once in the constructor, and both getBodyContentType and getBody
 * read it, so the boundary in the header always matches the one in the body.
 */
package com.braratro.portallite.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Uploads one file as multipart form data (part "file"); with no file the form is sent empty.
 * The answer is handed on as text.
 */
public class MultipartRequest extends Request<String> {

    private final Response.Listener<String> mListener;
    private final HttpEntity mEntity;

    public MultipartRequest(int method, String url, Response.ErrorListener errorListener,
                            Response.Listener<String> listener, File file) {
        super(method, url, errorListener);
        mListener = listener;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        if (file != null) {
            // Sent with application/octet-stream and the file's own name as the filename.
            builder.addBinaryBody("file", file);
        }
        mEntity = builder.build();
        // Not cached, so every upload goes to the network.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        // This value carries the boundary that the body was built with.
        return mEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The whole file is written into memory before sending. On a write error it is logged,
            // and whatever had been written so far is returned.
            mEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decoded with the platform default charset; any charset in the reply headers is ignored.
        return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on the delivery thread, which is the main thread with a default
        // RequestQueue.
        mListener.onResponse(response);
    }
}

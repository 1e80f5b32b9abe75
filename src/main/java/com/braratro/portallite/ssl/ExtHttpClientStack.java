package com.braratro.portallite.ssl;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

/**
 * Volley's HttpClientStack over the given client, here an SslHttpClient.
 */
public class ExtHttpClientStack extends HttpClientStack {

    public ExtHttpClientStack(HttpClient client) {
        super(client);
    }
}

package com.midelin.SeekThermal;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client the account screens post their forms with.
 */
public class HttpClientFactory {
    public static HttpClient create(Context context) {
        return new DefaultHttpClient();
    }
}

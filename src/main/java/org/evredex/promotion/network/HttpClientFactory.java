package org.evredex.promotion.network;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

    // method for creating the http client of ApiClient
    public static OkHttpClient createClient() {
        return new OkHttpClient();
    }
}

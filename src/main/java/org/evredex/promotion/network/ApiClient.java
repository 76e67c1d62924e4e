/*
 * Wraps one Retrofit service for two requests, each sent to a full URL given per call. fetchData
 * runs an asynchronous GET and passes the raw OkHttp response, or null on failure, to a
 * ResponseCallback. submitCmsRequest posts a multipart form and only logs the result. A single
 * instance is created lazily and shared.
 */
package org.evredex.promotion.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.evredex.promotion.models.CrmResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private ApiService apiService;

    private static ApiClient instance;

    public interface ResponseCallback {
        void onResponse(okhttp3.Response response);
    }

    private ApiClient() {
        OkHttpClient client = HttpClientFactory.createClient();

        // Retrofit needs a base URL to build, but each service method takes a full @Url that
        // replaces it.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl("https://www.google.com")
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    public static ApiClient getInstance() {
        if(instance == null) {
            instance = new ApiClient();
        }
        return  instance;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no active network or it is not connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public void fetchData(final ResponseCallback cb, String url) {
        Call<ResponseBody> call = apiService.getData(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Any HTTP reply, whatever its status, goes on as the raw response so the caller
                // checks the code.
                cb.onResponse(response != null ?
                        response.raw() :
                        null);
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures become null, giving the caller one error case.
                cb.onResponse(null);
            }
        });
    }

    public void submitCmsRequest(String crmPath, String appUuid, String appName, String appToken, String gaid, String afid, String locale, String pid) {

        // The afid argument is sent as track_code.
        MultipartBody form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("app_token", appToken)
                .addFormDataPart("app_name", appName)
                .addFormDataPart("app_uuid", appUuid)
                .addFormDataPart("app_gaid", gaid)
                .addFormDataPart("track_code", afid)
                .addFormDataPart("locale", locale)
                .addFormDataPart("pid", pid)
                .build();

        apiService.cmsRequest(crmPath, form).enqueue(new Callback<CrmResponse>() {

            @Override
            public void onResponse(Call<CrmResponse> call, retrofit2.Response<CrmResponse> response) {
                // A missing body or a false success flag is only logged; nothing reaches the
                // caller.
                if (response.body() == null || !response.body().isSuccess()) {
                    Log.d("CRM Troubles", "check breakpoint");
                } else {
                    Log.d("CRM Success", response.body().toString());
                }
            }

            @Override
            public void onFailure(Call<CrmResponse> call, Throwable t) {
                Log.d("CRM Error", String.valueOf(t.getMessage()));
            }
        });
    }
}

/*
 * Retrofit interface where each call carries its full URL: a GET returning the raw body, and a
 * POST of a request body whose reply Gson maps to CrmResponse.
 */
package org.evredex.promotion.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.evredex.promotion.models.CrmResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Call<ResponseBody> getData(@Url String url);

    @POST
    Call<CrmResponse> cmsRequest(@Url String url, @Body RequestBody requestBody);
}

/*
 * Declares the form-encoded POST endpoints, each returning the reply body as a plain String.
 */
package com.dalnoren.coco3gh5frame.retrofit.utils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The domain call has an absolute URL, which Retrofit uses in place of the client's base URL. The
 * version call is resolved against that base URL.
 */
public interface APIUrlInterface {

    /**
     * 获取域名
     */
    @FormUrlEncoded
    @POST("https://api.appdomain.example:4438/api/index/get_domain")
    Call<String> getDomain(@FieldMap HashMap<String,String> map);

    /**
     * 检测版本
     */
    @FormUrlEncoded
    @POST("Home/index/version")
    Call<String> checkoutAppVersion(@FieldMap HashMap<String,String> map);

}

/*
 * Sends form-encoded POSTs through Retrofit over OkHttp and turns each string reply into a
 * BaseDataBean. The usual order is getInstance, optionally progressShow, then addRequestParams,
 * then getDomain or checkoutAppVersion. callRequest routes every result to exactly one
 * BaseListener callback, running HTTP replies through resolveResponse first. A token found in a
 * parsed reply is saved through Global, and the header interceptor reads it back on later
 * requests.
 */
package com.dalnoren.coco3gh5frame.retrofit.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnoren.coco3gh5frame.R;
import com.dalnoren.coco3gh5frame.data.BaseDataBean;
import com.dalnoren.coco3gh5frame.data.DataUrl;
import com.dalnoren.coco3gh5frame.data.Global;
import com.dalnoren.coco3gh5frame.view.MyProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MyBasePresenter implements PresenterInterface {
    private Retrofit mRetrofit;
    private APIUrlInterface mRetrointerface;
    /**
     * This field is static and is overwritten by every getInstance call and every constructor, so
     * all instances share the most recently supplied context.
     */
    private static Context mContext;

    private static MyBasePresenter mInstance = null;
    protected HashMap<String, String> mQuestParam;
    MyProgressDialog mProgress;
    ProgressDialog mUploadProgress;
    private boolean isShowProgress = false;


    /**
     * Builds a new presenter on every call, so the parameter map and the progress state start
     * fresh for each request chain.
     */
    public static MyBasePresenter getInstance(Context context) {
        mContext = context;
        mInstance = new MyBasePresenter(mContext);
        return mInstance;
    }

    public MyBasePresenter(Context context) {
        this.mContext = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //判断网络
        if (Global.isNetworkAvailable(mContext)) {
            // The interceptor is attached only when the network is up at construction. Otherwise a
            // toast is shown, and requests from this instance carry none of these headers.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    String user_agent = System.getProperty("http.agent");
                    Request.Builder builder = original.newBuilder();
                    builder.header("user-agent", user_agent + ";DalnorenAppAndroid");
                    // Reads the token that resolveResponse saved. The token and a seconds-based
                    // timestamp are added only when the token is non-empty.
                    String token = (String) Global.readSerializeData(mContext, Global.TOKEN_NAME);
                    if (!TextUtils.isEmpty(token)) {
                        builder.header("token", token);
                        builder.header("timestamp", (System.currentTimeMillis() / 1000) + "");
                    }
                    Request request = builder.build();
                    return chain.proceed(request);
                }
            });
        } else {
            Global.showToast(mContext.getResources().getString(R.string.network_is_disconnect), mContext);
        }


        mRetrofit = new Retrofit.Builder()
                .baseUrl(DataUrl.BASE_URL)
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        mRetrointerface = mRetrofit.create(APIUrlInterface.class);
    }

    /**
     * The dialog appears only when it is requested and the network is up. callRequest and its
     * callbacks dismiss or cancel it later.
     */
    public MyBasePresenter progressShow(boolean isShow, String content) {
        isShowProgress = isShow;
        if (isShowProgress) {  //判断是否需要加载弹窗
            if (Global.isNetworkAvailable(mContext)) {
                mProgress = MyProgressDialog.show(mContext, content, false, false);
            }
        }
        return this;
    }

    @Override
    public MyBasePresenter addRequestParams(HashMap<String, String> params) {
        mQuestParam = params;
        if (mQuestParam == null) mQuestParam = new HashMap<>();
        mQuestParam.put("device", "Android");
        return this;
    }

    /**
     * With no network the method returns before enqueueing: the dialog is dismissed and onError
     * receives the localized disconnect text.
     */
    private void callRequest(Call<String> call, final BaseListener listener) {
        if (!Global.isNetworkAvailable(mContext)) {
            if (mProgress != null) mProgress.dismiss();
            listener.onError(mContext.getResources().getString(R.string.network_is_disconnect));
            return;
        }
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {

                // Only 200 counts as success. Every other status, including other 2xx codes, goes
                // to onFailure, and both callbacks receive the possibly null parsed bean.
                if (response.code() == 200) {
                    listener.onSuccess(resolveResponse(response));
                } else {
                    listener.onFailure(resolveResponse(response));
                }
                if (isShowProgress && mProgress != null)
                    mProgress.cancel();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                listener.onError(t.toString());
                Global.showToast(t.toString(), mContext);
                if (isShowProgress && mProgress != null)
                    mProgress.cancel();
            }
        });
    }


    @Override
    public BaseDataBean resolveResponse(retrofit2.Response<String> response) {
        int responseCode = response.code();
        String json = "";
        if (responseCode == 200) {
            json = response.body();
        } else if (responseCode == 400 || responseCode == 404 || responseCode == 500) {
            ResponseBody body = response.errorBody();
            try {
                json = body.string();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.e("response", json);
        BaseDataBean dataBean = null;
        try {
            dataBean = new Gson().fromJson(json, BaseDataBean.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        if (dataBean != null && !TextUtils.isEmpty(dataBean.msg))
            Global.showToast(dataBean.msg, mContext);

        // When response is a map containing a non-empty token, the token is saved so the
        // interceptor can send it on later requests.
        if (dataBean != null && dataBean.response instanceof Map) {
            String token = (String) ((Map) dataBean.response).get("token");
            if (!TextUtils.isEmpty(token))
                Global.serializeData(mContext, token, Global.TOKEN_NAME);
        }

        // Checks the code inside the body, not the HTTP status. A body code of 201 passes the
        // context to Global.realeaseData.
        if (dataBean != null && dataBean.code == 201) {
            Global.realeaseData(mContext);
        }
        return dataBean;
    }


    /**
     * Both request methods read mQuestParam when the call object is created, so addRequestParams
     * must run first.
     */
    public void getDomain(final BaseListener listener) {
        callRequest(mRetrointerface.getDomain(mQuestParam), listener);
    }

    public void checkoutAppVersion(final BaseListener listener) {
        callRequest(mRetrointerface.checkoutAppVersion(mQuestParam), listener);
    }

}

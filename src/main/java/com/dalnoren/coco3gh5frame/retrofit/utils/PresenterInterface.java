/*
 * Fluent setup of progress display and request parameters, each returning the MyBasePresenter for
 * chaining, plus parsing of a string HTTP reply into a BaseDataBean.
 */
package com.dalnoren.coco3gh5frame.retrofit.utils;

import com.dalnoren.coco3gh5frame.data.BaseDataBean;

import java.util.HashMap;

import retrofit2.Response;

public interface PresenterInterface {

    public MyBasePresenter progressShow(boolean isShow, String content);

    public MyBasePresenter addRequestParams(HashMap<String, String> params);

    public BaseDataBean resolveResponse(Response<String> response);

}

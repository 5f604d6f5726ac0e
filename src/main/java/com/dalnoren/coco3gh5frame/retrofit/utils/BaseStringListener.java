/*
 * Same three request outcomes as BaseListener, but each carries a String instead of a parsed bean.
 */
package com.dalnoren.coco3gh5frame.retrofit.utils;

public interface BaseStringListener {

    void onFailure(String response);
    void onSuccess(String response);
    void onError(String error);

}

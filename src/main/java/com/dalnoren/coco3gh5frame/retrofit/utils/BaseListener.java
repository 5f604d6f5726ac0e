/*
 * Request outcomes: onSuccess on HTTP 200, onFailure on any other status, and onError when there
 * is no network or the call fails.
 */
package com.dalnoren.coco3gh5frame.retrofit.utils;

import com.dalnoren.coco3gh5frame.data.BaseDataBean;

public interface BaseListener {

    void onFailure(BaseDataBean response);
    void onSuccess(BaseDataBean response);
    void onError(String error);

}

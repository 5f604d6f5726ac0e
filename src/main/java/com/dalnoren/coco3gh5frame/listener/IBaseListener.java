/*
 * Covers the two non-success outcomes: an error with no detail, and a failure that carries
 * response data.
 */
package com.dalnoren.coco3gh5frame.listener;

import com.dalnoren.coco3gh5frame.bean.BaseData;

public interface IBaseListener {
    void onError();

    void onFailure(BaseData response);
}

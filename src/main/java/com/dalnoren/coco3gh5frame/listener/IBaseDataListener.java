/*
 * Adds a success callback that receives UserData to the inherited error and failure callbacks.
 */
package com.dalnoren.coco3gh5frame.listener;

import com.dalnoren.coco3gh5frame.bean.UserData;

public interface IBaseDataListener extends IBaseListener {
    void onSuccess(UserData response);
}

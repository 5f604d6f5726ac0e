/*
 * Adapts the generic request helper to IBaseDataListener. fetchBaseUrl sends the domain request
 * with app identity fields. Each parsed BaseDataBean reply is converted into UserData before it is
 * forwarded, so callers never handle the bean type.
 */
package com.dalnoren.coco3gh5frame.presenter;

import android.content.Context;

import com.dalnoren.coco3gh5frame.bean.UserData;
import com.dalnoren.coco3gh5frame.data.BaseDataBean;
import com.dalnoren.coco3gh5frame.data.Global;
import com.dalnoren.coco3gh5frame.listener.IBaseDataListener;
import com.dalnoren.coco3gh5frame.mode.IBaseMode;
import com.dalnoren.coco3gh5frame.retrofit.utils.BaseListener;
import com.dalnoren.coco3gh5frame.retrofit.utils.MyBasePresenter;

import java.util.HashMap;

public class BasePresenter implements IBaseMode {

    private Context mContext;

    public BasePresenter(Context context) {
        mContext = context;
    }

    @Override
    public void fetchBaseUrl(final IBaseDataListener listener) {
        // These go out as form fields, and MyBasePresenter adds a device entry to this same map.
        HashMap<String, String> paramJson = new HashMap<>();
        paramJson.put("tag", "qitoubao");
        paramJson.put("code", String.valueOf(Global.getAppVersionCode(mContext)));
        paramJson.put("osno", Global.getUniqueId(mContext));
        MyBasePresenter.getInstance(mContext)
                .addRequestParams(paramJson)
                .getDomain(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean response) {
                        // Only HTTP 200 lands here, and the bean can still be null when the body
                        // did not parse.
                        listener.onSuccess(toUserData(response));
                    }

                    @Override
                    public void onFailure(BaseDataBean response) {
                        listener.onFailure(toUserData(response));
                    }

                    @Override
                    public void onError(String error) {
                        // The error text from the network layer is dropped, so the listener gets
                        // no detail.
                        listener.onError();
                    }
                });
    }

    /**
     * A null bean yields an empty UserData with default field values rather than null, so
     * listeners need no null check. A non-null other is stringified; for example, Boolean true
     * becomes "true".
     */
    private static UserData toUserData(BaseDataBean dataBean) {
        UserData userData = new UserData();
        if (dataBean != null) {
            userData.code = dataBean.code;
            userData.message = dataBean.msg;
            userData.other = dataBean.other == null ? null : String.valueOf(dataBean.other);
            userData.response = dataBean.response;
        }
        return userData;
    }

}

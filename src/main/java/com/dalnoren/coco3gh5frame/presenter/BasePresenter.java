package com.dalnoren.coco3gh5frame.presenter;

import android.content.Context;

import com.dalnoren.coco3gh5frame.listener.IBaseDataListener;
import com.dalnoren.coco3gh5frame.mode.IBaseMode;

public class BasePresenter implements IBaseMode {

    private Context mContext;

    public BasePresenter(Context context) {
        mContext = context;
    }

    @Override
    public void fetchBaseUrl(IBaseDataListener listener) {

    }

}

/*
 * Contract for fetching the base URL and reporting the outcome to an IBaseDataListener.
 */
package com.dalnoren.coco3gh5frame.mode;

import com.dalnoren.coco3gh5frame.listener.IBaseDataListener;

public interface IBaseMode {

    void fetchBaseUrl(IBaseDataListener listener);
}

/*
 * Plain holder of a callback name, a protocol string and an untyped data payload.
 */
package com.dalnoren.coco3gh5frame.bean;

public class DalnorenJsBean {
    public String callback;
    public String protocol;
    public Object data;

}

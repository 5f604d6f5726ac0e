/*
 * Generic serializable response envelope: status code, request map, untyped response and other
 * payloads, and message text.
 */
package com.dalnoren.coco3gh5frame.data;

import java.io.Serializable;
import java.util.HashMap;

public class BaseDataBean implements Serializable {
    public int code;
    public HashMap<Object, Object> request;
    public Object response;
    public Object other;
    public String msg;//返回信息

}

/*
 * Serializable holder of a single return tag string.
 */
package com.dalnoren.coco3gh5frame.bean;

import java.io.Serializable;

public class JsCallBackDataBean implements Serializable {
    public String returnTag;
}

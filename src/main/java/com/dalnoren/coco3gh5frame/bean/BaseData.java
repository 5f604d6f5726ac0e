/*
 * Serializable result envelope carrying a numeric code, a message and an extra text field.
 */
package com.dalnoren.coco3gh5frame.bean;

import java.io.Serializable;

public class BaseData implements Serializable{
    public int code;
    public String message;
    public String other;

}

/*
 * Serializable holder pairing a return tag string with a title string.
 */
package com.dalnoren.coco3gh5frame.bean;

import java.io.Serializable;

public class ConfigMenuDataBean implements Serializable {
    public String returnTag;
    public String title;
}

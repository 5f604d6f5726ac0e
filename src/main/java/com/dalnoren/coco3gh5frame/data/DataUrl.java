/*
 * Holds the server base URL as a non-final static string, so it can be reassigned at runtime.
 */
package com.dalnoren.coco3gh5frame.data;

public class DataUrl {
    /**
     * 服务器url
     */
    public static String BASE_URL = "https://server.example/wap/";
}

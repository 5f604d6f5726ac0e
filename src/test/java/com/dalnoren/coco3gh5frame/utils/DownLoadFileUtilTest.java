package com.dalnoren.coco3gh5frame.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownLoadFileUtilTest {

    @Test
    public void encodeGBEncodesEachPathSegmentInGB2312WithSpacesAs20() {
        DownLoadFileUtil util = new DownLoadFileUtil(RuntimeEnvironment.getApplication());
        assertEquals("http://dl.example/%D0%C2%20%B0%E6/app%201.apk", util.encodeGB("http://dl.example/新 版/app 1.apk"));
    }
}

package com.dalnoren.coco3gh5frame.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ChatItemDataBeanTest {

    private static ChatItemDataBean item(String userid, String nickname) {
        ChatItemDataBean item = new ChatItemDataBean();
        item.userid = userid;
        item.nickname = nickname;
        return item;
    }

    @Test
    public void itemsAreEqualByUseridAlone() {
        assertEquals(item("7", "a"), item("7", "b"));
        assertNotEquals(item("7", "a"), item("8", "a"));
        assertNotEquals(item("7", "a"), "7");
    }
}

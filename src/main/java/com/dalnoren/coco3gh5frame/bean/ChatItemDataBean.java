/*
 * Serializable summary of one chat entry, with equality and hashing keyed on userid alone.
 */
package com.dalnoren.coco3gh5frame.bean;

import java.io.Serializable;

public class ChatItemDataBean implements Serializable{
    public String id;
    public String chatid;
    public String userid;
    public String lastcontent;
    /**
     * Count and vip are strings that default to "0" rather than null.
     */
    public String unreadcount = "0";
    public String nickname;
    public String avatar;
    public String lasttime;
    public String updatetime;
    public String vip="0";


    public String typeid;
    public boolean receivestate;
    public int sendstate;


    /**
     * Two items are equal when their userid strings match, with two nulls counting as equal; all
     * other fields are ignored, so a HashSet keeps one item per user.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj!=null && obj instanceof ChatItemDataBean) {
            ChatItemDataBean item= (ChatItemDataBean) obj;
            return userid == null ? item.userid == null : userid.equals(item.userid);
        }else {
            // For null or any other type this falls back to identity comparison, which gives
            // false.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only userid to stay consistent with equals; a null userid hashes to 0.
        return userid == null ? 0 : userid.hashCode();
    }
}

/*
 * Plain data holder for an attachment's id, path, upload type and name, plus an index and a chosen
 * flag.
 */
package com.dalnoren.coco3gh5frame.bean;

import com.dalnoren.coco3gh5frame.data.BaseDataBean;

public class AttachmentBaseInfoBean extends BaseDataBean {
    public String attach_id;
    public String filepath;
    public String uptype;
    public String filename;


    public int index;
    public boolean isChoosed;


}

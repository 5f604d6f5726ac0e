/*
 * Response envelope whose attachment-typed response field hides the inherited Object response
 * field.
 */
package com.dalnoren.coco3gh5frame.bean;

import com.dalnoren.coco3gh5frame.data.BaseDataBean;

public class AttachmentUploadReturnDataBean extends BaseDataBean {
    /**
     * Code holding this object as a BaseDataBean reads the parent's response field, not this one.
     */
    public AttachmentBaseInfoBean response;
}

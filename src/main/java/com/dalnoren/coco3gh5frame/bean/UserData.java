/*
 * Extends BaseData with an untyped response payload beside code, message and other.
 */
package com.dalnoren.coco3gh5frame.bean;

public class UserData extends BaseData {

    public Object response;

}

/*
 * Toolbar settings: int ids for the logo and left icon, title texts and an optional right-side
 * View.
 */
package com.dalnoren.coco3gh5frame.bean;

import android.view.View;

public class OptionOfToolBar {
    public int logoIds;
    public int leftIconIds;

    public String title;
    public String subtitle;
    public View rightView;
}

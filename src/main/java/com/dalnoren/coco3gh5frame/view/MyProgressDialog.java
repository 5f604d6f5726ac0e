/*
 * A dialog with a spinner beside a message, built in code rather than from a layout. show creates,
 * configures and displays it in one call, and returns it so the caller can dismiss it later.
 */
package com.dalnoren.coco3gh5frame.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中 的 弹窗
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog show(Context context, String message, boolean cancelable, boolean cancelOnTouchOutside) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        LinearLayout layout = new LinearLayout(context);
        // These paddings are raw pixels, not scaled for density, so the spacing looks smaller on
        // denser screens.
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }
}

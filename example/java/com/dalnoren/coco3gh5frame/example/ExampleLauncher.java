package com.dalnoren.coco3gh5frame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoren.coco3gh5frame.R;
import com.dalnoren.coco3gh5frame.view.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start of the example host app: `mvn test -Dtest=ExampleLauncher`. It starts the domain
 * server's stand-in, launches ExampleH5Activity under Robolectric (Android's host here) for 13 s
 * of the app's time, and prints what the screen shows whenever it changes. Of the host's part it
 * plays the device's id, the window's focus and the renderer, which only reports each page finished.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void launch() throws Exception {
        DomainStub.start();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-id");
            ExampleH5Activity activity = Robolectric.buildActivity(ExampleH5Activity.class).setup().windowFocusChanged(true).get();
            String shown = "";
            String finished = null;
            for (int step = 0; step < 130 && !activity.isFinishing(); step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                ViewGroup content = activity.findViewById(R.id.framelayout_content);
                MyWebView webView = content.getChildCount() > 0 ? (MyWebView) content.getChildAt(0) : null;
                String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
                String screen = "timer " + ((TextView) activity.findViewById(R.id.tv_dalnoren_h5web_timer)).getText()
                        + " | cover " + (activity.findViewById(R.id.relative_dalnoren_h5web_cover).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + " | web " + (url == null ? "-" : url)
                        + " | dialog " + describe(ShadowDialog.getLatestDialog())
                        + " | toast " + (ShadowToast.getTextOfLatestToast() == null ? "-" : ShadowToast.getTextOfLatestToast())
                        + " | permission asked " + (shadowOf(activity).getLastRequestedPermission() == null ? "-" : String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
                if (!screen.equals(shown)) System.out.println(String.format("%5.1f s  %s", step / 10.0 + 0.1, screen));
                shown = screen;
                if (url != null && !url.equals(finished)) { // the renderer: the page has loaded
                    finished = url;
                    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                }
            }
        } finally {
            DomainStub.stop();
        }
    }

    private static String describe(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) return "-";
        if (dialog instanceof AlertDialog) return "\"" + shadowOf((AlertDialog) dialog).getMessage() + "\"";
        return dialog.getClass().getSimpleName();
    }
}

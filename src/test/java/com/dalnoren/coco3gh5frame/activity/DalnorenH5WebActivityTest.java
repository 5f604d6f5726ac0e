/*
 * Robolectric tests that drive the example host activity through launch, countdown, domain fetch,
 * floating menu, back key, file inputs, permission request and self-update, against the separate
 * server process from DomainStub. Each setUp restores the static state that the activity changes.
 * The server's replies arrive on real threads, so tests mix await, which idles the paused main
 * looper and sleeps in real time, with advance, which moves the looper's clock. launch and loaded
 * wrap the usual order of these steps.
 */
package com.dalnoren.coco3gh5frame.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.dalnoren.coco3gh5frame.R;
import com.dalnoren.coco3gh5frame.data.Constants;
import com.dalnoren.coco3gh5frame.data.DataUrl;
import com.dalnoren.coco3gh5frame.example.DomainStub;
import com.dalnoren.coco3gh5frame.example.ExampleH5Activity;
import com.dalnoren.coco3gh5frame.view.MyWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The jobs of the web activity, through the example host app against the domain server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DalnorenH5WebActivityTest {

    /**
     * BASE_URL before the domain reply; tests detect the reply by BASE_URL changing away from this
     * value.
     */
    static final String FIRST_URL = "https://server.example/wap/";
    static final String DOMAIN_URL = "https://api.appdomain.example:4438/wap/";

    private ActivityController<ExampleH5Activity> controller;
    private ExampleH5Activity activity;

    @Before
    public void setUp() throws Exception {
        // Recopies the server settings, undoing any DomainStub.set from an earlier test; the
        // server process is started only while nothing listens on its port.
        DomainStub.start();
        // The activity overwrites these statics from the reply, so they are reset here; otherwise
        // a test would see what an earlier reply wrote.
        DataUrl.BASE_URL = FIRST_URL;
        Constants.FORCE_UPDATE = "0";
        Constants.APK_URL = "";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // The device's storage: its root holds the public folders, and each test has its own.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider caches its path roots per authority in the static sCache; clearing it makes
        // each test's FileProvider resolve roots under the storage directory just set.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Starts the activity and waits until its countdown shows. The rest of the setup waits until
     * onCreate's worker thread has sent the countdown's start, so the countdown starts before the
     * setup moves the clock and its first tick is under 4 s, as on a device. Started later, on a
     * clock that stands still, its first tick would be exactly 4 s.
     */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(ExampleH5Activity.class).create();
        activity = controller.get();
        // Waits up to 300 × 10 ms, about 3 s of real time, for the worker to post message 0 to
        // mHandler.
        for (int i = 0; i < 300 && !((DalnorenH5WebActivity) activity).mHandler.hasMessages(0); i++) Thread.sleep(10);
        controller.start().postCreate(null).resume().visible();
        await(() -> timer().length() > 0);
    }

    /** Launches, lets the countdown end and this activity's own domain reply come. */
    private MyWebView loaded() throws Exception {
        launch();
        // 4000 ms of looper time runs out the countdown, after which the web view is added once
        // the reply is in.
        advance(4000);
        await(() -> webView() != null);
        return webView();
    }

    /** Runs the main looper until the condition holds, while replies come over the network. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s of real time; the final assert makes a timeout
        // fail instead of returning with the condition still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // idle runs only what is due now and leaves the clock where it is, so timers such as
            // the countdown stand still while the test waits for replies.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void advance(long millis) {
        // idleFor moves the paused looper's clock forward and runs everything due within that
        // span, without any real wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private CharSequence timer() {
        return ((TextView) activity.findViewById(R.id.tv_dalnoren_h5web_timer)).getText();
    }

    private MyWebView webView() {
        ViewGroup content = activity.findViewById(R.id.framelayout_content);
        // The web view is the content frame's only child once loading starts; no child means
        // nothing has loaded yet.
        return content.getChildCount() == 0 ? null : (MyWebView) content.getChildAt(0);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchLoadsTheDomainOnceReplyAndCountdownAreDone() throws Exception {
        launch();
        // Less than 4 s of looper time has passed, so the countdown shows a digit from 0 to 3.
        assertTrue(timer().toString().matches("[0-3]"));
        await(() -> !FIRST_URL.equals(DataUrl.BASE_URL));
        assertEquals("1", Constants.FORCE_UPDATE);
        assertEquals("https://api.appdomain.example:4438/download/coco3gh5frame.apk", Constants.APK_URL);
        // The reply has landed during the countdown, but the web view still waits for the
        // countdown to end.
        assertNull(webView());

        advance(4000);
        MyWebView webView = webView();
        assertEquals(DOMAIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.relative_dalnoren_h5web_cover));
        // Stands in for the renderer; the cover hides only after the page reports that it
        // finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, DOMAIN_URL);
        assertEquals(View.GONE, visibility(R.id.relative_dalnoren_h5web_cover));
    }

    @Test
    public void replyAfterTheCountdownStillLoadsAndKeepsOneSlash() throws Exception {
        // The domain keeps its trailing slash, so the check below shows that joining it with the
        // path adds no second slash.
        DomainStub.set("tag.qitoubao", DOMAIN_URL);
        // STOP freezes the server process so no reply comes until CONT; the finally resumes it
        // even when an assert fails, or later tests would wait on a frozen server.
        DomainStub.signal("STOP");
        try {
            launch();
            // 4100 ms is past the 4000 ms countdown, so the countdown ends with no reply yet.
            advance(4100);
            assertNull(webView());
        } finally {
            DomainStub.signal("CONT");
        }
        await(() -> webView() != null);
        assertEquals(DOMAIN_URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void launchFailuresShowTheNetworkDialogWhoseButtonEndsTheApp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Each round calls DomainStub.start, which resets the settings the previous round changed;
        // the failures are no active network, the tag's key removed, and an empty domain.
        for (String failure : new String[]{"offline", "unknown tag", "no domain"}) {
            DomainStub.start();
            if (failure.equals("unknown tag")) DomainStub.set("tag.qitoubao", null);
            if (failure.equals("no domain")) DomainStub.set("tag.qitoubao", "");
            // A null active network makes Global.isNetworkAvailable report offline; the other
            // rounds put the original network back.
            shadowOf(connectivity).setActiveNetworkInfo(failure.equals("offline") ? null : network);
            // Clears the killed list so that wasKilled below reflects only this round.
            ShadowProcess.clearKilledProcesses();
            launch();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(failure, "网络错误，请检查网路设置后重新打开！", shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(failure, activity.isFinishing());
            assertTrue(failure, ShadowProcess.wasKilled(android.os.Process.myPid()));
            assertNull(webView());
        }
    }

    private View menuButton(int tag) {
        // Looks the menu buttons up by integer tag across the whole window.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void tapMenuIcon() {
        activity.findViewById(R.id.image_dalnoren_h5web_menu).performClick();
        // 500 ms of looper time lets the menu finish opening before the asserts.
        advance(500);
    }

    private void assertMenuClosed() {
        advance(500);
        // A closed menu leaves the icon at alpha 0.5 with the shade gone; an open one has alpha 1
        // and a visible shade.
        assertEquals(0.5f, activity.findViewById(R.id.image_dalnoren_h5web_menu).getAlpha(), 0);
        assertEquals(View.GONE, visibility(R.id.image_dalnoren_h5web_shandow));
    }

    @Test
    public void floatingMenuButtonsActOnTheWebViewAndClose() throws Exception {
        // With latest_version_code 1 the reply asks for no upgrade, so no update dialog covers the
        // menu.
        DomainStub.set("latest_version_code", "1");
        MyWebView webView = loaded();
        File data = new File(activity.getFilesDir(), "page.cache");
        File externalCache = new File(activity.getExternalCacheDir(), "image.cache");
        // One file in the internal files folder and one in the external cache, to show that
        // clearing the cache removes both.
        assertTrue(data.createNewFile() && externalCache.createNewFile());
        CookieManager.getInstance().setCookie(DOMAIN_URL, "session=1");
        // Two history entries make canGoBack true, so the back action actually navigates.
        shadowOf(webView).pushEntryToHistory(DOMAIN_URL);
        shadowOf(webView).pushEntryToHistory(DOMAIN_URL + "news");
        webView.loadUrl(DOMAIN_URL + "news");

        // Tag 2, the cache button, comes last, so its confirmation is the latest dialog checked
        // below; together the other four must go back, load DOMAIN_URL again, reload and go
        // forward once each.
        int[] acts = {1, 3, 4, 5, 2};
        for (int tag : acts) {
            tapMenuIcon();
            assertEquals(1.0f, activity.findViewById(R.id.image_dalnoren_h5web_menu).getAlpha(), 0);
            assertEquals(View.VISIBLE, visibility(R.id.image_dalnoren_h5web_shandow));
            menuButton(tag).performClick();
            assertMenuClosed();
        }
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(DOMAIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要清除缓存吗？", shadowOf(ask).getMessage());
        // Nothing is cleared until the dialog's positive button is pressed.
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        assertTrue(data.exists());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // After confirming, the web cache, cookies, internal files and external cache files are
        // all gone.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(DOMAIN_URL));
        assertFalse(data.exists());
        assertFalse(externalCache.exists());

        tapMenuIcon();
        // Tapping the shade closes the menu without any action, so the back count stays at 1.
        activity.findViewById(R.id.image_dalnoren_h5web_shandow).performClick();
        assertMenuClosed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    /** The host app on a device whose external storage is unavailable. */
    public static class WithoutExternalStorage extends ExampleH5Activity {
        @Override
        public File getExternalCacheDir() {
            // Null, as on a device whose external storage is unavailable.
            return null;
        }
    }

    @Test
    public void clearCacheWithoutExternalStorageStillClearsTheAppData() throws Exception {
        // setup runs the whole lifecycle at once without launch's wait, so the next line waits for
        // the reply instead.
        activity = Robolectric.buildActivity(WithoutExternalStorage.class).setup().get();
        await(() -> !FIRST_URL.equals(DataUrl.BASE_URL));
        File data = new File(activity.getFilesDir(), "page.cache");
        assertTrue(data.createNewFile());
        tapMenuIcon();
        menuButton(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The internal data is removed even though getExternalCacheDir gave null.
        assertFalse(data.exists());
    }

    private void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are 0; only the action and position matter to the
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The whole delta comes in a single MOVE, so any delta past the touch slop becomes a drag, and
     * drag(view, 0, 0) is a tap.
     */
    private void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy);
        touch(view, MotionEvent.ACTION_UP, 200 + dx, 200 + dy);
    }

    @Test
    public void menuIconDragsWhileClosedAndATapOpensTheMenu() throws Exception {
        loaded();
        View icon = activity.findViewById(R.id.image_dalnoren_h5web_menu);
        float x = icon.getX();
        float y = icon.getY();
        drag(icon, -100, -60);
        // A drag of -100, -60 from the starting spot stays on screen, so the icon moves by exactly
        // that and, being a drag, opens no menu.
        assertEquals(x - 100, icon.getX(), 0.5);
        assertEquals(y - 60, icon.getY(), 0.5);
        assertNull(menuButton(1));

        // A zero-delta gesture is a click, which opens the menu.
        drag(icon, 0, 0);
        advance(500);
        assertNotNull(menuButton(1));
        assertEquals(1.0f, icon.getAlpha(), 0);
        drag(icon, -50, 0);
        // With the menu open dragging is off, so the -50 move leaves x at x - 100.
        assertEquals(x - 100, icon.getX(), 0.5);
    }

    private boolean pressBack() {
        // Calls onKeyDown directly, as the system would for a back press.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackThenNeedsTwoPressesToExit() throws Exception {
        MyWebView webView = loaded();
        shadowOf(webView).pushEntryToHistory(DOMAIN_URL);
        shadowOf(webView).pushEntryToHistory(DOMAIN_URL + "news");
        // With history to go back to, the press navigates inside the page and does not exit.
        assertTrue(pressBack());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, the first press only shows a toast; the second press then finishes
        // the activity.
        assertTrue(pressBack());
        assertEquals("双击退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(pressBack());
        assertTrue(activity.isFinishing());
    }

    /** Stand-in for the renderer's part of parseResult, the WebView provider, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Hands back the picked Uri only for RESULT_OK with data; otherwise null, which the
            // page takes as a cancel.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * Minimal FileChooserParams: a single image type, capture chosen per call, and a GET_CONTENT
     * intent for images.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        final boolean capture;

        Params(boolean capture) {
            this.capture = capture;
        }

        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    private Uri[][] chooseFile(MyWebView webView, boolean capture, int resultCode, Intent data) {
        // Starts from the non-null marker Uri.EMPTY, so a null result proves the callback was
        // answered with null rather than never called.
        final Uri[][] delivered = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = value -> delivered[0] = value;
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new Params(capture)));
        // The started request is only peeked, not consumed; its result then goes back through the
        // activity's onActivityResult.
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(capture ? 1002 : 1000, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        shadowOf(activity).receiveResult(asked, resultCode, data);
        return delivered;
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputGetsTheChosenFileOrPhotoAndNullOnCancel() throws Exception {
        MyWebView webView = loaded();
        Uri chosen = Uri.parse("content://media/external/images/7");
        assertArrayEquals(new Uri[]{chosen}, chooseFile(webView, false, Activity.RESULT_OK, new Intent().setData(chosen))[0]);

        Uri[] photo = chooseFile(webView, true, Activity.RESULT_OK, null)[0];
        // For a photo the activity answers with the file Uri of mCurrentPhotoPath, even though the
        // camera returned no data.
        assertEquals(Uri.fromFile(new File(webView.mCurrentPhotoPath)), photo[0]);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dalnoren.coco3gh5frame.FileProvider", output.getAuthority());

        // Cancelling in either mode answers null and clears uploadMessage, so the next chooser
        // starts without a stale callback.
        for (boolean capture : new boolean[]{false, true}) {
            assertNull(chooseFile(webView, capture, Activity.RESULT_CANCELED, null)[0]);
            assertNull(webView.uploadMessage);
        }
    }

    @Test
    public void storagePermissionIsAsked3sAfterFocusUnlessGranted() throws Exception {
        loaded();
        // Focus starts the timer: at 2.9 s nothing has been asked, and at 3.1 s
        // WRITE_EXTERNAL_STORAGE has been asked with request code 1.
        controller.windowFocusChanged(true);
        advance(2900);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        advance(200);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, a fresh launch with focus asks nothing within the same
        // 3.1 s.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loaded();
        controller.windowFocusChanged(true);
        advance(3100);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void selfUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        loaded();
        // Another 6.1 s of looper time is enough for the update offer to show, since the default
        // reply asks for an upgrade.
        advance(6100);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is enqueued, and it is for the APK_URL the reply gave.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        assertTrue(enqueued.moveToFirst());
        DownloadManager.Request request = shadowOf(downloads).getRequest(enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(Uri.parse(Constants.APK_URL), shadowOf(request).getUri());
        // Marking the request successful and broadcasting completion stands in for the download
        // finishing.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(getMainLooper()).idle();

        // The installer is opened with VIEW, a FileProvider content Uri and the apk MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.dalnoren.coco3gh5frame.FileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second completion broadcast starts no second installer.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noUpdateOfferWhenTheReplySaysNoUpgrade() throws Exception {
        DomainStub.set("latest_version_code", "1");
        loaded();
        // With latest_version_code 1 the reply's flag is "0", so no dialog appears after the same
        // wait.
        assertEquals("0", Constants.FORCE_UPDATE);
        advance(6100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

package com.dalnoren.coco3gh5frame.presenter;

import static com.dalnoren.coco3gh5frame.activity.DalnorenH5WebActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.dalnoren.coco3gh5frame.bean.BaseData;
import com.dalnoren.coco3gh5frame.bean.UserData;
import com.dalnoren.coco3gh5frame.example.DomainStub;
import com.dalnoren.coco3gh5frame.listener.IBaseDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** fetchBaseUrl against the domain server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BaseData result;
    private boolean error;

    private void fetch() throws Exception {
        result = null;
        error = false;
        new BasePresenter(context).fetchBaseUrl(new IBaseDataListener() {
            public void onSuccess(UserData response) { result = response; }
            public void onFailure(BaseData response) { result = response; }
            public void onError() { error = true; }
        });
        await(() -> result != null || error);
    }

    @Test
    public void callersGetTheDomainOrTheFailure() throws Exception {
        DomainStub.start();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        fetch();
        assertEquals(200, result.code);
        assertEquals("https://api.appdomain.example:4438/wap", ((Map) ((UserData) result).response).get("domain"));

        DomainStub.set("tag.qitoubao", null);
        fetch();
        assertEquals(400, result.code);
        assertEquals("未知的 tag：qitoubao", result.message);

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fetch();
        assertEquals(true, error);
    }
}

package com.dalnoren.coco3gh5frame.retrofit.utils;

import static com.dalnoren.coco3gh5frame.activity.DalnorenH5WebActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalnoren.coco3gh5frame.R;
import com.dalnoren.coco3gh5frame.data.BaseDataBean;
import com.dalnoren.coco3gh5frame.data.DataUrl;
import com.dalnoren.coco3gh5frame.data.Global;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The API client against a plain-HTTP server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MyBasePresenterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Headers> headers = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;
    private int replyStatus;
    private String reply;
    private String outcome;
    private BaseDataBean bean;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers.add(exchange.getRequestHeaders());
            bodies.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        DataUrl.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void checkoutAppVersion(int status, String json) throws Exception {
        replyStatus = status;
        reply = json;
        outcome = null;
        HashMap<String, String> params = new HashMap<>();
        params.put("code", "1");
        MyBasePresenter.getInstance(context).addRequestParams(params).checkoutAppVersion(new BaseListener() {
            public void onFailure(BaseDataBean response) { outcome = "failure"; bean = response; }
            public void onSuccess(BaseDataBean response) { outcome = "success"; bean = response; }
            public void onError(String error) { outcome = error; }
        });
        await(() -> outcome != null);
    }

    @Test
    public void tokenIsStoredSentAsHeadersAndReleasedBy201() throws Exception {
        checkoutAppVersion(200, "{\"code\":200,\"msg\":\"登录成功\",\"response\":{\"token\":\"t-1\"}}");
        assertEquals("success", outcome);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("t-1", Global.readSerializeData(context, "com_app_qiyibao_token"));
        assertNull(headers.get(0).getFirst("token"));
        assertTrue(headers.get(0).getFirst("user-agent").endsWith(";DalnorenAppAndroid"));
        assertTrue(bodies.get(0), bodies.get(0).startsWith("/Home/index/version?") && bodies.get(0).contains("device=Android"));

        checkoutAppVersion(200, "{\"code\":201,\"msg\":\"\",\"response\":{}}");
        assertEquals("t-1", headers.get(1).getFirst("token"));
        long timestamp = Long.parseLong(headers.get(1).getFirst("timestamp"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - timestamp) < 60);
        assertNull(Global.readSerializeData(context, "com_app_qiyibao_token"));

        checkoutAppVersion(200, "{\"code\":200,\"msg\":\"\"}");
        assertNull(headers.get(2).getFirst("token"));
    }

    @Test
    public void aReplyOtherThan200GoesToOnFailure() throws Exception {
        checkoutAppVersion(500, "{\"code\":500,\"msg\":\"服务器错误\"}");
        assertEquals("failure", outcome);
        assertEquals("服务器错误", bean.msg);
        assertEquals("服务器错误", ShadowToast.getTextOfLatestToast());

        checkoutAppVersion(404, "<html><body>Not Found</body></html>");
        assertEquals("failure", outcome);
        assertNull(bean);
    }

    @Test
    public void withoutNetworkOnErrorGetsTheDisconnectedText() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        checkoutAppVersion(200, "{\"code\":200}");
        assertEquals(context.getString(R.string.network_is_disconnect), outcome);
        assertTrue(bodies.isEmpty());
    }
}

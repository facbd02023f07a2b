package io.github.jalsario.bilidanmucheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.HostProcess;
import tv.danmaku.bili.splash.ad.page.BaseSplash;

@RunWith(RobolectricTestRunner.class)
public class SplashAndSettingsTest {
    private Activity activity;

    @Before
    public void start() throws Throwable {
        activity = HostProcess.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashRequestsAreAnsweredAndOthersPass() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().build();
        try (Response list = client.newCall(new Request.Builder()
                .url("https://app.bilibili.com/x/v2/splash/list?build=1").build()).execute()) {
            assertEquals("blocked", list.header("X-BiliSplashSniper"));
            assertTrue(list.body().string().contains("\"list\":[]"));
        }
        try (Response show = client.newCall(new Request.Builder()
                .url("https://app.bilibili.com/x/v2/splash/show").build()).execute()) {
            assertEquals("{\"code\":0,\"message\":\"OK\",\"ttl\":1,"
                    + "\"data\":{\"show\":[],\"splash_request_id\":\"\"}}", show.body().string());
        }
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("feed"));
            try (Response other = client.newCall(new Request.Builder().url(server.url("/x/v2/feed")).build()).execute()) {
                assertEquals("feed", other.body().string());
                assertEquals(null, other.header("X-BiliSplashSniper"));
            }
        }
    }

    @Test
    public void readySplashIsSkipped() {
        BaseSplash splash = new BaseSplash();
        splash.onSplashReady(true);
        assertTrue(splash.skipped);
    }
}

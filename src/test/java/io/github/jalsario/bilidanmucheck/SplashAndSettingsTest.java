package io.github.jalsario.bilidanmucheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import io.github.jalsario.bilidanmucheck.settings.FollowingFilterConfig;

import java.util.ArrayList;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void splashWhoseSkipThrowsIsSkippedByTheFallback() {
        BaseSplash splash = new BaseSplash() {
            @Override
            public void skipSplash() {
                throw new IllegalStateException("not ready");
            }

            @SuppressWarnings("unused")
            void Nf(Object reason, boolean animate) {
                skipped = !animate;
            }
        };
        splash.onSplashReady(true);
        assertTrue(splash.skipped);
    }

    @Test
    public void followingPageGetsOneSettingsButton() {
        View root = HostProcess.openFollowing(activity).getView();
        ArrayList<View> buttons = new ArrayList<>();
        root.findViewsWithText(buttons, "关注页设置", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, buttons.size());
        assertEquals("jalsario.following.settings.v1", buttons.get(0).getTag());
    }

    @Test
    public void settingsDialogSavesEditsDeletesAndRefusesBadRules() {
        View root = HostProcess.openFollowing(activity).getView();
        root.findViewWithTag("jalsario.following.settings.v1").performClick();
        AlertDialog settings = latest();
        assertEquals("关注页设置", Shadows.shadowOf(settings).getTitle().toString());

        saveRule(settings, -1, "抽奖", false);
        saveRule(settings, -1, "(?i)广告\\d+", true);
        assertEquals(2, FollowingFilterConfig.load().rules.size());
        assertTrue(FollowingFilterConfig.load().rules.get(1).regex);

        EditText empty = saveRule(settings, -1, "  ", false);
        assertEquals("规则不能为空", empty.getError().toString());
        EditText bad = saveRule(settings, -1, "(unclosed", true);
        assertTrue(bad.getError().toString().startsWith("正则错误"));
        assertEquals(2, FollowingFilterConfig.load().rules.size());

        saveRule(settings, 0, "开奖", false);
        assertEquals("开奖", FollowingFilterConfig.load().rules.get(0).text);

        ruleRow(settings, 1).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, FollowingFilterConfig.load().rules.size());
        assertEquals("开奖", FollowingFilterConfig.load().rules.get(0).text);
    }

    /** Opens the add form (index -1) or the edit form of a rule row, fills it and taps save. */
    private EditText saveRule(AlertDialog settings, int index, String text, boolean regex) {
        if (index < 0) {
            find(settings.findViewById(android.R.id.content), Button.class, "添加关键词 / 正则").performClick();
        } else {
            ruleRow(settings, index).performClick();
            Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        idle();
        AlertDialog form = latest();
        View content = form.findViewById(android.R.id.content);
        EditText field = find(content, EditText.class, null);
        field.setText(text);
        find(content, CheckBox.class, null).setChecked(regex);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return field;
    }

    private TextView ruleRow(AlertDialog settings, int index) {
        return find(settings.findViewById(android.R.id.content), TextView.class, (index + 1) + ". [");
    }

    private static AlertDialog latest() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void idle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Depth-first search for a view of the type whose text starts with the prefix (any text if null). */
    private static <T extends View> T find(View view, Class<T> type, String prefix) {
        if (type.isInstance(view) && (prefix == null
                || ((TextView) view).getText().toString().startsWith(prefix))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}

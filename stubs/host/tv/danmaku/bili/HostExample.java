/*
 * The start: does the host's part under Robolectric. HostProcess registers the module and calls its
 * entry as LSPosed would; then the host is driven so that each job runs, and what each did is
 * printed. Run: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.compose.ui.graphics.drawscope.CanvasDrawScope;

import com.bilibili.bplus.following.home.ui.feed.FollowingCard;
import com.bilibili.bplus.following.home.ui.feed.FollowingFeedAdapter;
import com.bilibili.ship.theseus2.united.player.overlay.PlayerProgressMarkersDraw;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tv.danmaku.bili.splash.ad.page.BaseSplash;
import tv.danmaku.biliplayerv2.widget.PlayerSeekBar;
import tv.danmaku.biliplayerv2.widget.ProgressPoint;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Throwable {
        Activity activity = HostProcess.start(RuntimeEnvironment.getApplication());
        OkHttpClient client = new OkHttpClient.Builder().build();
        for (String path : new String[]{"/x/v2/splash/list", "/x/v2/splash/show"}) {
            try (Response response = client.newCall(new Request.Builder()
                    .url("https://app.bilibili.com" + path).build()).execute()) {
                System.out.println("splash " + path + " -> " + response.body().string());
            }
        }
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("feed"));
            try (Response response = client.newCall(new Request.Builder().url(server.url("/x/v2/feed")).build()).execute()) {
                System.out.println("other request passed through: " + response.body().string());
            }
        }
        BaseSplash splash = new BaseSplash();
        splash.onSplashReady(true);
        System.out.println("splash skipped: " + splash.skipped);

        android.view.View button = HostProcess.openFollowing(activity).getView()
                .findViewWithTag("jalsario.following.settings.v1");
        System.out.println("settings button: " + (button != null));
        button.performClick();
        idle();
        System.out.println("settings dialog opened: " + ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        List<FollowingCard> cards = java.util.Arrays.asList(
                new FollowingCard(FollowingCard.TYPE_POST, "今天的视频", null),
                new FollowingCard(FollowingCard.TYPE_POST, "恰饭广告", null),
                new FollowingCard(FollowingCard.TYPE_UP_RECOMMEND, "推荐一位 UP", null),
                new FollowingCard(FollowingCard.TYPE_FORWARD, "冲", "抽奖送耳机"));
        FollowingFeedAdapter feed = new FollowingFeedAdapter();
        feed.setCards(cards);
        System.out.println("feed before rules: " + feed.shown());
        io.github.jalsario.bilidanmucheck.settings.FollowingFilterConfig.save(true, true, java.util.Collections
                .singletonList(new io.github.jalsario.bilidanmucheck.settings.FollowingFilterConfig.Rule("广告", false)));
        feed.setCards(cards);
        System.out.println("feed after rules: " + feed.shown());

        PlayerSeekBar seekBar = new PlayerSeekBar(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(seekBar, new FrameLayout.LayoutParams(1000, 40));
        List<ProgressPoint> own = new ArrayList<>();
        own.add(new ProgressPoint(100_000, 1, true, 0xFF00FF00, 4f, null));
        seekBar.bindVideo(600_000, own);
        seekBar.layout(0, 0, 1000, 40);
        File demand = HostProcess.demandPackage(activity, "3.11.4", worker -> worker);
        HostProcess.playVideo(activity, demand, 7, 42, 600_000,
                "61000|广告到3:20结束\n65000|hello", "90000|空降 5:30", "100000|1:02:03");
        File record = new File(activity.getFilesDir(), "danmu_jump_logs/markers-42.json");
        for (int i = 0; i < 200 && !record.isFile(); i++) Thread.sleep(10);
        System.out.println("record " + record.getName() + ": " + new String(Files.readAllBytes(record.toPath()), "UTF-8"));
        idle();
        seekBar.draw(new Canvas(Bitmap.createBitmap(1000, 40, Bitmap.Config.ARGB_8888)));
        System.out.println("seek bar points: " + seekBar.getPointManager().points());
        CanvasDrawScope scope = new CanvasDrawScope(1000f);
        PlayerProgressMarkersDraw.forVideo(600_000, new long[]{100_000}).invoke(scope);
        System.out.println("progress bar circles: " + scope.getCircles());
        HostProcess.playVideo(activity, demand, 7, 43, 600_000);
        idle();
        System.out.println("progress bar after the next video's clear: " + draw().getCircles());

        File changed = HostProcess.demandPackage(activity, "3.12.9",
                worker -> worker.replace("danmaku.push(item);", "danmaku[danmaku.length] = item;"));
        HostProcess.playVideo(activity, changed, 7, 44, 600_000);
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(10);
        }
        Dialog prompt = ShadowDialog.getLatestDialog();
        System.out.println("mismatch prompt shown: " + prompt.isShowing());
    }

    private static CanvasDrawScope draw() {
        CanvasDrawScope scope = new CanvasDrawScope(1000f);
        PlayerProgressMarkersDraw.forVideo(600_000, new long[]{100_000}).invoke(scope);
        return scope;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}

package io.github.jalsario.bilidanmucheck.chronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.compose.ui.graphics.drawscope.CanvasDrawScope;
import androidx.compose.ui.graphics.drawscope.DrawnCircle;

import com.bilibili.ship.theseus2.united.player.overlay.PlayerProgressMarkersDraw;

import io.github.jalsario.bilidanmucheck.HostScreens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.HostProcess;
import tv.danmaku.biliplayerv2.widget.PlayerSeekBar;
import tv.danmaku.biliplayerv2.widget.ProgressPoint;

@RunWith(RobolectricTestRunner.class)
public class ProgressMarkersTest {
    private static final long RED = 0xFFFF4444_00000000L;
    private Activity activity;

    @Before
    public void start() throws Throwable {
        activity = HostProcess.start(RuntimeEnvironment.getApplication());
        DanmuProgressMarkers.accept("{\"event\":\"clear\"}");
    }

    @Test
    public void markersReachBothBarsAndClearRemovesThem() throws Exception {
        PlayerSeekBar seekBar = seekBar();
        HostProcess.playVideo(activity, HostProcess.demandPackage(activity, "3.11.4", worker -> worker),
                7, 42, 600_000, ChronosTest.SEGMENTS);
        HostScreens.await(() -> seekBar.getPointManager().points().size() == 3);
        seekBar.draw(new Canvas(Bitmap.createBitmap(1000, 40, Bitmap.Config.ARGB_8888)));
        List<ProgressPoint> points = seekBar.getPointManager().points();
        assertEquals(100_000, points.get(0).position);
        assertEquals(200_000, points.get(1).position);
        assertEquals(-48060, (int) points.get(2).color);
        assertEquals(330_000, points.get(2).position);
        assertEquals(List.of(0xFFFFD700_00000000L, RED, RED), colors(drawComposeBar(600_000)));
        assertEquals(1000f * 330_000 / 600_000, drawComposeBar(600_000).get(2).getX(), 0.01f);

        // The next video starts with a clear.
        HostProcess.playVideo(activity, HostProcess.demandPackage(activity, "3.11.4", worker -> worker),
                7, 43, 600_000);
        HostScreens.await(() -> seekBar.getPointManager().points().size() == 1);
        assertEquals(List.of(0xFFFFD700_00000000L), colors(drawComposeBar(600_000)));
    }

    @Test
    public void dragNearMarkerSnapsToIt() throws Exception {
        PlayerSeekBar seekBar = seekBar();
        DanmuProgressMarkers.accept("{\"durationMs\":600000,\"points\":[{\"targetMs\":200000}],"
                + "\"workId\":\"7\",\"videoId\":\"42\"}");
        HostScreens.await(() -> seekBar.getPointManager().points().size() == 2);
        float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float near = seekBar.getPaddingLeft() + width / 3f + 5f;
        touch(seekBar, MotionEvent.ACTION_DOWN, near);
        touch(seekBar, MotionEvent.ACTION_MOVE, near);
        touch(seekBar, MotionEvent.ACTION_UP, near);
        assertEquals(200_000, seekBar.getProgress(), 300);

        float far = seekBar.getPaddingLeft() + width / 2f;
        touch(seekBar, MotionEvent.ACTION_DOWN, far);
        touch(seekBar, MotionEvent.ACTION_UP, far);
        assertEquals(300_000, seekBar.getProgress(), 300);
    }

    @Test
    public void packetsThatDoNotFitAreDropped() {
        String[] dropped = {
            "{\"durationMs\":60000,\"points\":[{\"targetMs\":30000}],\"workId\":\"7\",\"videoId\":\"42\"}",
            "{\"durationMs\":600000,\"points\":[{\"targetMs\":200000}],\"workId\":\"7\",\"videoId\":\"BV1x\"}",
            "{\"durationMs\":600000,\"points\":[{\"targetMs\":50000},{\"targetMs\":600000}],\"workId\":\"7\",\"videoId\":\"42\"}"
        };
        for (String packet : dropped) {
            DanmuProgressMarkers.accept("{\"event\":\"clear\"}");
            DanmuProgressMarkers.accept(packet);
            assertEquals(packet, List.of(0xFFFFD700_00000000L), colors(drawComposeBar(600_000)));
        }
        DanmuProgressMarkers.accept("{\"durationMs\":600000,\"points\":[{\"targetMs\":200000}],"
                + "\"workId\":\"7\",\"videoId\":\"42\"}");
        assertEquals(List.of(0xFFFFD700_00000000L), colors(drawComposeBar(601_500)));
        assertEquals(List.of(0xFFFFD700_00000000L, RED), colors(drawComposeBar(600_800)));
    }

    private PlayerSeekBar seekBar() {
        PlayerSeekBar seekBar = new PlayerSeekBar(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(seekBar, new FrameLayout.LayoutParams(1000, 40));
        seekBar.bindVideo(600_000, new ArrayList<>(Collections.singletonList(
                new ProgressPoint(100_000, 1, true, 0xFF00FF00, 4f, null))));
        seekBar.measure(0, 0);
        seekBar.layout(0, 0, 1000, 40);
        seekBar.draw(new Canvas(Bitmap.createBitmap(1000, 40, Bitmap.Config.ARGB_8888)));
        return seekBar;
    }

    @SuppressWarnings("unchecked")
    private static List<DrawnCircle> drawComposeBar(long durationMs) {
        CanvasDrawScope scope = new CanvasDrawScope(1000f);
        ((kotlin.jvm.functions.Function1<Object, Object>) (Object) PlayerProgressMarkersDraw
                .forVideo(durationMs, new long[]{100_000})).invoke(scope);
        return scope.getCircles();
    }

    private static List<Long> colors(List<DrawnCircle> circles) {
        List<Long> colors = new ArrayList<>();
        for (DrawnCircle circle : circles) colors.add(circle.getColor());
        return colors;
    }

    private static void touch(PlayerSeekBar seekBar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 20f, 0);
        seekBar.onTouchEvent(event);
        event.recycle();
    }
}

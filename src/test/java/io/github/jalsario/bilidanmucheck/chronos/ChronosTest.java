package io.github.jalsario.bilidanmucheck.chronos;

import static io.github.jalsario.bilidanmucheck.HostScreens.await;
import static io.github.jalsario.bilidanmucheck.HostScreens.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bilibili.lib.chronos.ChronosEngine;

import io.github.jalsario.bilidanmucheck.HostScreens;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tv.danmaku.bili.HostProcess;

@RunWith(RobolectricTestRunner.class)
public class ChronosTest {
    static final String[] SEGMENTS = {
        "61000|广告到3:20结束\n65000|hello",
        "90000|空降 5:30\n95000|3:20+1",
        "100000|1:02:03 太长了"
    };

    private Activity activity;

    @Before
    public void start() throws Throwable {
        activity = HostProcess.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDialogs() {
        HostScreens.dismissAll();
    }

    @Test
    public void patchedPackageReportsItsPointsToAccept() throws Exception {
        File original = HostProcess.demandPackage(activity, "3.11.4", worker -> worker);
        ChronosEngine engine = HostProcess.playVideo(activity, original, 7, 42, 600_000, SEGMENTS);
        assertTrue(engine.loadedPath().contains("danmu_patched"));

        File record = new File(activity.getFilesDir(), "danmu_jump_logs/markers-42.json");
        JSONObject packet = new JSONObject(await(() -> read(record)));
        assertEquals(600_000, packet.getLong("durationMs"));
        assertEquals(3, packet.getInt("scannedSegments"));
        assertEquals(200_000, packet.getJSONArray("points").getJSONObject(0).getLong("targetMs"));
        assertEquals(61_000, packet.getJSONArray("points").getJSONObject(0).getLong("startMs"));
        assertEquals(330_000, packet.getJSONArray("points").getJSONObject(1).getLong("targetMs"));
    }

    @Test
    public void originalModeFromSettingsLoadsUnpatched() throws Exception {
        File original = HostProcess.demandPackage(activity, "3.11.4", worker -> worker);
        HostProcess.openFollowing(activity).getView()
                .findViewWithTag("jalsario.following.settings.v1").performClick();
        HostScreens.withText(await(() -> dialogWith("关注页设置")).getWindow().getDecorView(),
                "弹幕引擎 / 恢复原版").performClick();
        Dialog engineSettings = await(() -> dialogWith("自动适配客户端原包"));
        ((android.app.AlertDialog) engineSettings).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> dialogWith("已恢复原版加载"));

        ChronosEngine engine = HostProcess.playVideo(activity, original, 7, 43, 600_000, SEGMENTS);
        assertEquals(original.getAbsolutePath(), engine.loadedPath());
    }

    @Test
    public void changedScriptPromptsMismatchAndLoadsUnpatched() throws Exception {
        File changed = HostProcess.demandPackage(activity, "3.12.9",
                worker -> worker.replace("danmaku.push(item);", "danmaku[danmaku.length] = item;"));
        ChronosEngine engine = HostProcess.playVideo(activity, changed, 7, 44, 600_000, SEGMENTS);
        assertEquals(changed.getAbsolutePath(), engine.loadedPath());
        Dialog prompt = await(() -> dialogWith("worker-decoder: expected 1 match, got 0"));
        assertTrue(HostScreens.text(prompt.getWindow().getDecorView()).contains("使用模块内置弹幕包"));
    }

    @Test
    public void builtinModeFailsItsDigestIntoRecoveryPrompt() throws Exception {
        File original = HostProcess.demandPackage(activity, "3.11.4", worker -> worker);
        File state = new File(activity.getFilesDir(), "danmu_package_override/state.json");
        state.getParentFile().mkdirs();
        Files.write(state.toPath(), "{\"mode\":\"builtin\"}".getBytes("UTF-8"));
        // The module's APK holding a bundled package whose digest is not the fixed one.
        File apk = new File(activity.getCacheDir(), "module.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/danmu/chronos-3.12.0.zip"));
            zip.write(Files.readAllBytes(original.toPath()));
            zip.closeEntry();
        }
        PackageInfo module = activity.getPackageManager().getPackageInfo(HostProcess.MODULE, 0);
        module.applicationInfo.sourceDir = apk.getAbsolutePath();
        Shadows.shadowOf(activity.getPackageManager()).installPackage(module);

        ChronosEngine engine = HostProcess.playVideo(activity, original, 7, 45, 600_000, SEGMENTS);
        assertEquals(original.getAbsolutePath(), engine.loadedPath());
        Dialog prompt = await(() -> dialogWith("内置包摘要校验失败"));
        assertTrue(HostScreens.text(prompt.getWindow().getDecorView()).contains("内置弹幕包加载失败"));
        assertFalse(new File(activity.getFilesDir(), "danmu_package_override/bundled-3.12.0.zip").exists());
    }

    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
        } catch (Exception error) {
            return null;
        }
    }
}

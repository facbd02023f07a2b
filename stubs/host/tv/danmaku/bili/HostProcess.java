/*
 * Stand-in for the host app's process as LSPosed starts it under Robolectric: registers the module
 * package with its APK, loads the class named in the module's assets/xposed_init as the framework
 * does, and hands it the host's LoadPackageParam. The open methods drive the host's own screens.
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bilibili.bplus.following.home.ui.exhibition.ExhibitionFragment;
import com.bilibili.lib.chronos.ChronosEngine;
import com.bilibili.lib.chronos.PackageRequest;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import tv.danmaku.biliplayerv2.PlayerContainer;
import tv.danmaku.biliplayerv2.service.interact.biz.InteractLayerService;

public final class HostProcess {
    public static final String PACKAGE = "tv.danmaku.bili";
    public static final String MODULE = "io.github.jalsario.bilidanmucheck";

    private HostProcess() {
    }

    /** Starts the host with the module loaded, and returns its resumed main activity. */
    public static Activity start(Context application) throws Throwable {
        PackageInfo module = new PackageInfo();
        module.packageName = MODULE;
        module.applicationInfo = new ApplicationInfo();
        module.applicationInfo.packageName = MODULE;
        module.applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        ClassLoader moduleLoader = HostProcess.class.getClassLoader();
        String entry;
        try (InputStream input = moduleLoader.getResourceAsStream("assets/xposed_init")) {
            entry = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // Stands for the installed module APK; it holds the module's assets/xposed_init.
        File apk = new File(application.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            put(zip, "assets/xposed_init", entry);
        }
        module.applicationInfo.sourceDir = apk.getAbsolutePath();
        Shadows.shadowOf(application.getPackageManager()).installPackage(module);

        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = PACKAGE;
        param.processName = PACKAGE;
        param.classLoader = HostProcess.class.getClassLoader();
        param.appInfo = application.getApplicationInfo();
        param.isFirstApplication = true;
        ((IXposedHookLoadPackage) Class.forName(entry, true, moduleLoader).getDeclaredConstructor().newInstance())
                .handleLoadPackage(param);
        return Robolectric.buildActivity(MainActivityV2.class).setup().get();
    }

    /** Creates the following page inside the activity, as the host's fragment manager does. */
    public static ExhibitionFragment openFollowing(Activity activity) {
        ExhibitionFragment fragment = new ExhibitionFragment();
        ViewGroup content = activity.findViewById(android.R.id.content);
        fragment.performCreateView(LayoutInflater.from(activity), content, null);
        content.addView(fragment.getView());
        return fragment;
    }

    /**
     * Writes the host's cached demand danmaku package (from stubs/host/chronos-demand) where the
     * host keeps Chronos packages; editWorker stands for another host version's worker script.
     */
    public static File demandPackage(Context context, String version, UnaryOperator<String> editWorker)
            throws Exception {
        File directory = new File(context.getCacheDir(), "chronos_pkg");
        directory.mkdirs();
        File output = new File(directory, "demand-" + version + ".zip");
        JSONObject info = new JSONObject(resource("info.json")).put("version", version);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            put(zip, "info.json", info.toString());
            put(zip, info.getString("main"), resource("index_main.js"));
            put(zip, info.getString("worker"), editWorker.apply(resource("worker.js")));
        }
        return output;
    }

    /**
     * Opens a video on the player: binds the player container, has the Chronos engine load the
     * package, then hands the scripts the video and each danmaku segment ("ms|text" lines).
     */
    public static ChronosEngine playVideo(Activity activity, File demandPackage, long workId, long videoId,
            long durationMs, String... segments) throws Exception {
        new InteractLayerService().bindPlayerContainer(new PlayerContainer(activity));
        ChronosEngine engine = new ChronosEngine(activity);
        engine.setLogger(message -> System.out.println("[Chronos] " + message));
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        engine.runPackage(new PackageRequest("danmaku"), demandPackage.getAbsolutePath(), loaded::set);
        if (!Boolean.TRUE.equals(loaded.get())) throw new IllegalStateException("package did not load");
        send(engine, new JSONObject().put("type", "video").put("workId", workId).put("videoId", videoId)
                .put("durationMs", durationMs).put("totalSegments", segments.length));
        for (int index = 0; index < segments.length; index++) {
            send(engine, new JSONObject().put("type", "segment").put("index", index).put("data", segments[index]));
        }
        return engine;
    }

    /** Sends one message to the engine's scripts and returns their reply. */
    public static String send(ChronosEngine engine, JSONObject message) {
        AtomicReference<String> reply = new AtomicReference<>();
        engine.sendMessageAsync(message.toString().getBytes(StandardCharsets.UTF_8),
                bytes -> reply.set(new String(bytes, StandardCharsets.UTF_8)));
        return reply.get();
    }

    private static String resource(String name) throws Exception {
        try (InputStream input = HostProcess.class.getClassLoader().getResourceAsStream("chronos-demand/" + name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}

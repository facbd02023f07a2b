/*
 * Hooks the host's Chronos script engine. Before a package loads, ChronosPackageOverride.select
 * picks the file; unless the selection skips patching, the demand main and worker scripts are
 * patched by DanmuScriptPatcher and a patched copy of the package loads instead. A script that no
 * longer fits goes to mismatch (or loadFailed for the bundled copy) and the unpatched package
 * loads. The engine's logger callback is wrapped so that the packets the patched scripts log reach
 * DanmuProgressMarkers.accept; everything else still reaches the host's logger.
 */
package io.github.jalsario.bilidanmucheck.chronos;

import android.app.AndroidAppHelper;
import android.content.Context;
import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.jalsario.bilidanmucheck.BuildConfig;
import io.github.jalsario.bilidanmucheck.DexKitHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class ChronosEngineHook {
    private static final String TAG = "DanmuJump";
    private static final String ENGINE_CLASS_NAME = "com.bilibili.lib.chronos.ChronosEngine";
    private static final String REQUEST_CLASS_NAME = "com.bilibili.lib.chronos.PackageRequest";
    /** Prefix that jump-bridge.js puts before each packet it logs. */
    private static final String PACKET_PREFIX = "[DanmuJumpPacket]";
    private static final AtomicBoolean installed = new AtomicBoolean();

    public static void install(ClassLoader loader, DexKitHelper finder) {
        ChronosPackageOverride.install(loader);
        DanmuProgressMarkers.install(loader, finder);
        // The engine is hooked at most once per process, like the installs above.
        if (!installed.compareAndSet(false, true)) return;
        try {
            Class<?> engine = XposedHelpers.findClass(ENGINE_CLASS_NAME, loader);
            Method runPackage = ChronosRuntime.findRunPackage(
                    engine, XposedHelpers.findClass(REQUEST_CLASS_NAME, loader));
            XposedBridge.hookMethod(runPackage, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        param.args[1] = choose(AndroidAppHelper.currentApplication(), (String) param.args[1]);
                    } catch (Throwable error) {
                        Log.d(TAG, "[ChronosPatch] package choice failed, loading as given: " + error);
                    }
                }
            });
            for (Method method : engine.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())) continue;
                int index = ChronosRuntime.findLoggerIndex(method.getParameterTypes());
                if (index < 0) continue;
                Class<?> loggerType = method.getParameterTypes()[index];
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        if (param.args[index] != null) param.args[index] = wrapLogger(loggerType, param.args[index]);
                    }
                });
            }
            Log.d(TAG, "[ChronosPatch] engine hooked: " + runPackage);
        } catch (Throwable error) {
            Log.d(TAG, "[ChronosPatch] engine hook unavailable: " + Log.getStackTraceString(error));
        }
    }

    /** Returns the path that the engine should load instead of the one the host asked for. */
    static String choose(Context context, String path) throws Exception {
        File original = new File(path);
        ChronosPackageOverride.Selection selection = ChronosPackageOverride.select(context, original);
        if (selection.skipPatching) return selection.file.getAbsolutePath();
        try {
            return patchedCopy(context, selection.file).getAbsolutePath();
        } catch (DanmuScriptPatcher.ScriptMismatchException mismatch) {
            if (selection.builtin) {
                ChronosPackageOverride.loadFailed(context, original, mismatch);
                return original.getAbsolutePath();
            }
            ChronosPackageOverride.mismatch(context, original, selection.file, mismatch);
            return selection.file.getAbsolutePath();
        }
    }

    private static File patchedCopy(Context context, File source) throws Exception {
        File directory = new File(context.getCacheDir(), "danmu_patched");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
        File output = new File(directory, source.getName());
        try (ZipFile archive = new ZipFile(source)) {
            JSONObject config = new JSONObject()
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("debug", ChronosPackageOverride.isDebugBuild(context));
            DanmuScriptPatcher.Result patched = DanmuScriptPatcher.patch(context,
                    script(archive, DanmuScriptPatcher.DEMAND_MAIN),
                    script(archive, DanmuScriptPatcher.DEMAND_WORKER), config);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
                for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    zip.putNextEntry(new ZipEntry(entry.getName()));
                    if (entry.getName().equals(DanmuScriptPatcher.DEMAND_MAIN)) {
                        zip.write(patched.main.getBytes(StandardCharsets.UTF_8));
                    } else if (entry.getName().equals(DanmuScriptPatcher.DEMAND_WORKER)) {
                        zip.write(patched.worker.getBytes(StandardCharsets.UTF_8));
                    } else {
                        try (InputStream input = archive.getInputStream(entry)) {
                            input.transferTo(zip);
                        }
                    }
                    zip.closeEntry();
                }
            }
        }
        Log.d(TAG, "[ChronosPatch] patched package: " + output.getAbsolutePath());
        return output;
    }

    private static String script(ZipFile archive, String name) throws Exception {
        ZipEntry entry = archive.getEntry(name);
        if (entry == null) throw new DanmuScriptPatcher.ScriptMismatchException("Script missing: " + name);
        try (InputStream input = archive.getInputStream(entry)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The host's logger behind a proxy that hands the scripts' packets to the markers first. */
    private static Object wrapLogger(Class<?> type, Object logger) {
        if (Proxy.isProxyClass(logger.getClass())) return logger;
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (Modifier.isAbstract(method.getModifiers()) && args != null && args.length == 1
                    && args[0] instanceof String && ((String) args[0]).startsWith(PACKET_PREFIX)) {
                DanmuProgressMarkers.accept(((String) args[0]).substring(PACKET_PREFIX.length()));
            }
            return method.invoke(logger, args);
        });
    }

    private ChronosEngineHook() {}
}

/*
 * Chooses which danmaku engine package the host loads, either the client's original or a bundled
 * 3.12.0 copy, and whether its scripts get patched. It keeps a JSON state file under
 * files/danmu_package_override and stores a digest-named backup of the original there. Xposed
 * hooks on Activity onResume and onPause track the foreground activity. When scripts stop matching
 * or the bundled package fails, mismatch queues a single Pending request, and showPending turns it
 * into a confirmation dialog once a live activity is available. Dialog and settings actions do
 * their file work on the single IO thread and post results back to the main thread.
 */
package io.github.jalsario.bilidanmucheck.chronos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/** User-controlled Chronos 3.12.0 replacement with a private original backup. */
public final class ChronosPackageOverride {
    /**
     * Log tag shared by every message here; the bracketed prefix in each message tells the
     * subsystem apart.
     */
    private static final String TAG = "DanmuJump";
    /**
     * Values of the "mode" state key: auto patches the client's package, original loads it
     * unpatched, builtin loads the bundled copy.
     */
    private static final String AUTO = "auto";
    private static final String ORIGINAL = "original";
    private static final String BUILTIN = "builtin";
    /**
     * Expected SHA-256 of the bundled package, as lowercase hex. ensureBuiltin checks the bundled
     * bytes against it, isTargetPackage compares whole files with it, and enable records it in the
     * state.
     */
    private static final String SHA256 =
            "3963780083a6a40a83f6c5cb85fbb316b9193cbba94a30979999a58551c227ec";

    /**
     * Handler for the main thread, which owns every dialog and the pending, prompted,
     * recoveryPrompted and dialogShowing fields.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs all file and state work, so these operations run one after another in
     * submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ChronosPackageIO");
        // Daemon thread, so queued IO does not keep the process alive.
        t.setDaemon(true);
        return t;
    });

    /**
     * Guards install so the hooks are registered at most once per process.
     */
    private static final AtomicBoolean installed = new AtomicBoolean();
    /**
     * The activity most recently resumed, held weakly so a finished activity can still be
     * collected; written by the lifecycle hooks, mismatch and showSettings.
     */
    private static volatile WeakReference<Activity> resumed = new WeakReference<>(null);
    /**
     * At most one queued prompt request; a newer request replaces an older one, and it is cleared
     * once a dialog shows or the request is suppressed.
     */
    private static Pending pending;
    /**
     * Per-process flags, one per prompt kind (replacement and recovery); once a kind has shown,
     * release builds do not show it again until changeModeFromSettings resets the flags.
     */
    private static boolean prompted;
    private static boolean recoveryPrompted;
    /**
     * True while a prompt dialog is on screen; the dismiss listener clears it.
     */
    private static boolean dialogShowing;
    /**
     * Cached result of the module build check; null means it has not been determined yet.
     */
    private static volatile Boolean moduleDebug;

    /** Debug modules deliberately show checks and replacement prompts without suppression. */
    static boolean isDebugBuild(Context context) {
        Boolean cached = moduleDebug;
        if (cached != null) return cached;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("io.github.jalsario.bilidanmucheck", 0);
            // Checks the debuggable flag of the module's own package, not of the host app.
            boolean debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            moduleDebug = debug;
            Log.d(TAG, "[ChronosOverride] moduleBuild=" + (debug ? "debug" : "release"));
            return debug;
        } catch (Exception e) {
            Log.d(TAG, "[ChronosOverride] cannot determine module build: " + e);
            return false;
        }
    }

    /**
     * Result of select: the file to load, whether script patching must be skipped, and whether
     * that file is the bundled copy.
     */
    static final class Selection {
        final File file;
        final boolean skipPatching;
        final boolean builtin;

        Selection(File file, boolean skipPatching, boolean builtin) {
            this.file = file;
            this.skipPatching = skipPatching;
            this.builtin = builtin;
        }
    }

    /**
     * compareAndSet makes a repeated call a no-op. Each hook group has its own try, so a missing
     * player class does not prevent the lifecycle tracking.
     */
    static void install(ClassLoader classLoader) {
        if (!installed.compareAndSet(false, true)) return;
        try {
            XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                    resumed = new WeakReference<>((Activity) param.thisObject);
                    // Posting showPending on each resume lets a request queued while no activity
                    // was visible appear on the next resumed screen.
                    MAIN.post(ChronosPackageOverride::showPending);
                }
            });
            XposedHelpers.findAndHookMethod(Activity.class, "onPause", new XC_MethodHook() {
                @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                    // Clears the reference only when the pausing activity is the recorded one, so
                    // a late pause from another activity cannot erase a newer resume.
                    if (resumed.get() == param.thisObject) resumed = new WeakReference<>(null);
                }
            });
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] lifecycle hook failed: " + t);
        }

        // Check once the player container has been bound to the interact layer.
        try {
            // Runs after the interact layer is bound; args[0] is the player container, and its
            // getContext is called reflectively.
            XposedHelpers.findAndHookMethod(
                    "tv.danmaku.biliplayerv2.service.interact.biz.InteractLayerService",
                    classLoader, "bindPlayerContainer",
                    "tv.danmaku.biliplayerv2.PlayerContainer",
                    new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Context context = (Context) XposedHelpers.callMethod(
                                param.args[0], "getContext");
                        // Only debug module builds run the probe, so release users pay nothing on
                        // each player bind.
                        if (isDebugBuild(context)) checkDebugVideoEntry(context);
                    } catch (Throwable error) {
                        Log.d(TAG, "[ChronosOverride] video entry check failed: " + error);
                    }
                }
            });
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] video entry hook unavailable: " + t);
        }
    }

    /** Debug-only compatibility probe. */
    private static void checkDebugVideoEntry(Context context) {
        // Uses the application context so the queued IO task does not hold on to the activity.
        Context app = context.getApplicationContext();
        Context safe = app != null ? app : context;
        IO.execute(() -> {
            try {
                JSONObject state = readState(safe);
                File original = findOriginal(safe, state);
                // Without a known original package there is nothing to check against.
                if (original == null) return;
                // In builtin mode the bundled file is what actually loads, so that is the file
                // checked; otherwise the original is checked.
                File current = BUILTIN.equals(state.optString("mode", AUTO))
                        ? new File(safe.getFilesDir(), "danmu_package_override/bundled-3.12.0.zip")
                        : original;
                try {
                    DanmuScriptPatcher.checkCompatibility(safe, current);
                } catch (DanmuScriptPatcher.ScriptMismatchException mismatch) {
                    // Passing both files lets mismatch's demand-package scope test accept either
                    // one.
                    mismatch(safe, original, current, mismatch);
                }
            } catch (Exception e) {
                Log.d(TAG, "[ChronosOverride] debug video compatibility check failed: " + e);
            }
        });
    }

    /** Chooses which Chronos package to load and whether its scripts get patched. */
    static Selection select(Context context, File original) throws Exception {
        // Only demand-playback packages are replaced or patched.
        if (!isDemandPackage(original)) {
            // Non-demand packages are loaded as they are, with patching skipped and the bundled
            // copy never used.
            Log.d(TAG, "[ChronosScope] skip non-demand package: " + packageVersion(original));
            return new Selection(original, true, false);
        }

        // Same class lock as the static synchronized enable, restoreOriginal, rememberDecline and
        // readState, so their read-modify-write cycles on the state file never interleave.
        synchronized (ChronosPackageOverride.class) {
            JSONObject state = readState(context);
            boolean target = isTargetPackage(original);
            String observed = original.getAbsolutePath();
            // The state is rewritten only when the observed path or its target flag changed, which
            // avoids a file write on every load; findOriginal later reads observedOriginal.
            if (!observed.equals(state.optString("observedOriginal"))
                    || state.optBoolean("observedTarget", false) != target) {
                state.put("observedOriginal", observed);
                state.put("observedTarget", target);
                writeState(context, state);
            }
            String mode = state.optString("mode", AUTO);
            // Original mode loads the client's file unpatched.
            if (ORIGINAL.equals(mode)) return new Selection(original, true, false);
            // Auto mode keeps the normal JS patching path.
            if (!BUILTIN.equals(mode)) return new Selection(original, false, false);
            try {
                // The bundled file is verified or rewritten first; then a verified backup of the
                // current original is kept. The backup is reused when its digest already matches.
                File bundled = ensureBuiltin(context);
                backupOriginal(context, original);
                Log.d(TAG, "[ChronosOverride] using bundled 3.12.0: " + bundled.getAbsolutePath());
                // The bundled file is returned with skipPatching false, so it still goes through
                // the patching path.
                return new Selection(bundled, false, true);
            } catch (Exception e) {
                // Fall back to the unpatched original package.
                loadFailed(context, original, e);
                // Because the mode is still builtin, the mismatch that loadFailed raises becomes a
                // recovery prompt offering to restore the original.
                return new Selection(original, true, false);
            }
        }
    }

    /** A Chronos package was selected and opened, but its JS no longer applies cleanly. */
    static void mismatch(Context context, File original, Throwable e) {
        // Single-file form: the opened package serves as both the original and the current
        // package.
        mismatch(context, original, original, e);
    }

    static void mismatch(Context context, File original, File current, Throwable e) {
        if (context == null) return;
        try {
            // Prompts only for demand-playback packages; if neither file can be identified, no
            // prompt is raised.
            if (!isDemandPackage(original) && !isDemandPackage(current)) {
                Log.d(TAG, "[ChronosScope] ignore mismatch outside demand playback");
                return;
            }
        } catch (Exception scopeError) {
            Log.d(TAG, "[ChronosScope] cannot identify demand package, skip prompt: " + scopeError);
            return;
        }
        Log.d(TAG, "[ChronosPatch] JS incompatible: " + e.getMessage());
        // The debug flag, version text and activity are resolved on the calling thread before
        // posting to the main thread.
        boolean debug = isDebugBuild(context);
        String currentVersion = packageVersion(current);
        Activity activity = activityOf(context);
        MAIN.post(() -> {
            // If the caller's context unwraps to a live activity, that activity becomes the dialog
            // target, so the dialog need not wait for the next resume.
            if (activity != null && alive(activity)) resumed = new WeakReference<>(activity);
            // While a dialog is showing, this request is dropped rather than queued.
            if (dialogShowing) return;
            boolean recovery;
            try {
                JSONObject state = readState(context);
                if (!allowAutomaticPrompt(state, debug)) return;
                // A mismatch in builtin mode means the bundled package failed, so a recovery
                // prompt is offered instead of a replacement prompt.
                recovery = BUILTIN.equals(state.optString("mode", AUTO));
            } catch (Exception stateError) {
                // Never show a replacement prompt from an unknown state.
                Log.d(TAG, "[ChronosOverride] prompt suppressed: unreadable state");
                return;
            }
            // Release builds show each prompt kind once per process; debug builds show every time.
            if (!debug && (recovery ? recoveryPrompted : prompted)) return;
            // String.valueOf turns a null exception message into the text "null".
            pending = new Pending(context, original, String.valueOf(e.getMessage()),
                    recovery, false, currentVersion);
            showPending();
        });
    }

    /** Bundled package could not be loaded. */
    static void loadFailed(Context context, File original, Throwable e) {
        Log.d(TAG, "[ChronosOverride] bundled load failed: " + e);
        // Passes the bundled path as the current package, so the prompt shows the bundled
        // package's version.
        mismatch(context, original, new File(context.getFilesDir(),
                "danmu_package_override/bundled-3.12.0.zip"), e);
    }

    /**
     * Runs on the main thread. Called from the resume hook, from mismatch and from the settings
     * replace button.
     */
    private static void showPending() {
        Activity activity = resumed.get();
        // Returning here keeps the request pending until a live activity resumes and no other
        // dialog is showing.
        if (pending == null || dialogShowing || !alive(activity)) return;

        Pending request = pending;
        // Manual requests from settings bypass the suppression checks; automatic ones re-check
        // them because the state may have changed since queuing.
        if (!request.manual) {
            if (!request.debug && (request.recovery ? recoveryPrompted : prompted)) return;
            try {
                JSONObject state = readState(request.context);
                if (!allowAutomaticPrompt(state, request.debug)) {
                    // A request that is no longer allowed is discarded instead of waiting for
                    // another resume.
                    pending = null;
                    return;
                }
            } catch (Exception stateError) {
                pending = null;
                return;
            }
        }

        // The wording depends on the prompt kind (recovery or replacement) and, for replacement,
        // on whether declining is permanent in release builds or only for this time in debug
        // builds.
        View panel = warningPanel(activity,
                request.recovery ? "内置弹幕包加载失败" : "使用模块内置弹幕包",
                "当前 Chronos：" + request.currentVersion
                        + "\n内置目标：3.12.0\n\n"
                        + (request.recovery
                        ? "内置包在当前客户端中未能正常加载，可恢复客户端原版弹幕包。"
                        : "是否用模块内置的 Chronos 3.12.0 替换加载？\n"
                        + "确认后先保存原包副本，再启用内置包。新旧客户端兼容性需要实际验证。\n"
                        + (request.debug
                        ? "Debug 模块：本次不替换后，下次进入视频检测到不适配仍会提示。"
                        : "选择不替换后，今后启动不再自动询问；仍可从设置主动替换。")),
                request.error);
        // Buttons get null listeners here and real ones in the show listener, so a click does not
        // dismiss the dialog before the IO work finishes.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(request.recovery ? "弹幕引擎异常" : "弹幕引擎替换确认")
                .setView(panel)
                .setNegativeButton(request.debug ? "本次不替换" : "不替换，不再提示", null)
                .setPositiveButton(request.recovery ? "恢复原版" : "备份并替换", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling with back counts as declining. This write runs on the main thread, unlike the
        // button path.
        dialog.setOnCancelListener(ignored -> {
            try {
                rememberDecline(request.context);
            } catch (Exception e) {
                result(activity, "未能保存选择", e.toString());
            }
        });
        dialog.setOnDismissListener(ignored -> dialogShowing = false);
        dialog.setOnShowListener(ignored -> {
            // Both buttons are disabled while the decline is saved. The dialog closes only on
            // success; on failure the buttons come back with an error message.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                setButtonsEnabled(dialog, false);
                IO.execute(() -> {
                    try {
                        rememberDecline(request.context);
                        MAIN.post(() -> {
                            if (alive(activity)) dialog.dismiss();
                        });
                    } catch (Throwable t) {
                        MAIN.post(() -> {
                            if (alive(activity)) {
                                setButtonsEnabled(dialog, true);
                                result(activity, "未能保存选择", t.toString());
                            }
                        });
                    }
                });
            });
            // setCancelable(false) stops back from cancelling mid-operation, which would also
            // record a decline. Recovery restores the original; otherwise enable backs up the
            // original and switches to the bundled package.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                setButtonsEnabled(dialog, false);
                dialog.setCancelable(false);
                IO.execute(() -> {
                    try {
                        if (request.recovery) restoreOriginal(request.context);
                        else enable(request.context, request.original);
                        MAIN.post(() -> {
                            if (alive(activity)) {
                                dialog.dismiss();
                                result(activity, request.recovery
                                                ? "已恢复原版加载" : "已备份并启用内置包",
                                        "请退出当前视频并重新打开；若仍沿用旧引擎，请彻底重启 B站。\n"
                                                + "出现问题可在【关注页左上角设置 → 弹幕引擎 / 恢复原版】回退。");
                            }
                        });
                    } catch (Throwable t) {
                        Log.d(TAG, "[ChronosOverride] change failed: " + t);
                        MAIN.post(() -> {
                            if (alive(activity)) {
                                setButtonsEnabled(dialog, true);
                                dialog.setCancelable(true);
                                result(activity, "操作失败，未切换加载来源", t.toString());
                            }
                        });
                    }
                });
            });
        });
        // show can throw if the window is gone. The flags and the pending request change only
        // after a successful show, so a failed show leaves the request for the next resume.
        try {
            dialog.show();
            dialogShowing = true;
            if (request.recovery) recoveryPrompted = true;
            else prompted = true;
            pending = null;
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] dialog failed: " + t);
        }
    }

    /**
     * getButton returns buttons only after the dialog is shown; callers here run from click
     * handlers, which fire after show.
     */
    private static void setButtonsEnabled(AlertDialog dialog, boolean enabled) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled);
    }

    /**
     * Debug builds always allow the prompt. Otherwise the mode must not be original and
     * suppressMismatchPrompt must be unset; for example mode builtin with no flag allows it, while
     * mode original blocks it.
     */
    private static boolean allowAutomaticPrompt(JSONObject state, boolean debug) {
        return debug || (!ORIGINAL.equals(state.optString("mode", AUTO))
                && !state.optBoolean("suppressMismatchPrompt", false));
    }

    /**
     * The class lock orders this with other state updates. Debug builds still prompt afterwards
     * because allowAutomaticPrompt ignores the flag for them.
     */
    private static synchronized void rememberDecline(Context context) throws Exception {
        JSONObject state = readState(context);
        state.put("suppressMismatchPrompt", true);
        writeState(context, state);
    }

    private static View warningPanel(Context context, String title, String body, String error) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels: at density 3.0 this is 60 px on the sides and 30 px on top
        // and bottom.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad / 2, pad, pad / 2);
        TextView warning = new TextView(context);
        warning.setText("重要：若出现弹幕异常、视频错误或闪退，请到\n"
                + "【关注页左上角设置 → 弹幕引擎 / 恢复原版】\n恢复原版，然后彻底重启 B站。");
        warning.setTextSize(17);
        warning.setTypeface(null, Typeface.BOLD);
        warning.setTextColor(Color.rgb(210, 45, 45));
        warning.setPadding(0, 0, 0, pad / 2);
        panel.addView(warning);
        TextView text = new TextView(context);
        text.setText(title + "\n\n" + body + "\n\n匹配信息：" + error);
        text.setTextSize(14);
        panel.addView(text);
        ScrollView scroll = new ScrollView(context);
        // The ScrollView keeps a long error text reachable on small screens.
        scroll.addView(panel);
        return scroll;
    }

    public static void showSettings(Context context) {
        Activity activity = activityOf(context);
        // Returns silently unless the context unwraps to a live activity.
        if (!alive(activity)) return;
        IO.execute(() -> {
            try {
                JSONObject state;
                try {
                    state = readState(context);
                } catch (Exception stateError) {
                    // Unreadable state: settings can still force the original package.
                    state = new JSONObject();
                    // The placeholder mode matches neither builtin nor original, so the
                    // description reports a read failure while "恢复原版" can still force original
                    // mode.
                    state.put("mode", "invalid");
                }
                String mode = state.optString("mode", AUTO);
                File original = findOriginal(context, state);
                // Builtin mode counts as already on the target package; when target is true, the
                // replace button is not added.
                boolean target = BUILTIN.equals(mode)
                        || (original != null && isTargetPackage(original));
                String description = "当前模式："
                        + (BUILTIN.equals(mode) ? "已启用模块内置 Chronos 3.12.0"
                        : ORIGINAL.equals(mode) ? "已恢复客户端原版（模块脚本修改已停用）"
                        : "invalid".equals(mode)
                        ? "配置读取失败，可强制恢复原版"
                        : "自动适配客户端原包")
                        + "\n当前 Chronos：" + packageVersion(
                        BUILTIN.equals(mode)
                                ? new File(context.getFilesDir(),
                                "danmu_package_override/bundled-3.12.0.zip") : original)
                        + (target ? "\n当前包已是目标包，不需要替换。"
                        : original == null
                        ? "\n尚未识别当前包，请先打开一次视频。"
                        : "\n当前原包可主动替换为内置 3.12.0。")
                        + "\n自动替换提示："
                        + (isDebugBuild(context) ? "Debug：每次检测到不适配均提示"
                        : allowAutomaticPrompt(state, false) ? "开启" : "已关闭，重启后保持")
                        + "\n\n原包副本：" + state.optString("backup", "尚未创建")
                        + "\n\n恢复原版会停止使用内置包并停止修改弹幕脚本。恢复后请彻底重启 B站，副本不会删除。";
                MAIN.post(() -> {
                    if (!alive(activity)) return;
                    LinearLayout panel = new LinearLayout(activity);
                    panel.setOrientation(LinearLayout.VERTICAL);
                    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
                    panel.setPadding(pad, pad / 2, pad, pad / 2);
                    TextView text = new TextView(activity);
                    text.setText(description);
                    panel.addView(text);
                    // One-element holder so the dialog-building code can test whether the button
                    // was created; it stays null when target is true.
                    final Button[] replaceButton = new Button[1];
                    if (!target) {
                        replaceButton[0] = new Button(activity);
                        replaceButton[0].setText("主动替换为内置 Chronos 3.12.0");
                        panel.addView(replaceButton[0]);
                    }
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(panel);
                    // Positive and neutral use standard listeners, so the dialog dismisses before
                    // the mode change runs on IO.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("弹幕引擎 / 恢复原版")
                            .setView(scroll)
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("恢复原版", (d, w) ->
                                    changeModeFromSettings(activity, ORIGINAL))
                            .setNeutralButton("重新适配原包", (d, w) ->
                                    changeModeFromSettings(activity, AUTO))
                            .create();
                    if (replaceButton[0] != null) {
                        replaceButton[0].setOnClickListener(view -> {
                            // With no known original, an explanation is shown and the settings
                            // dialog stays open.
                            if (original == null) {
                                result(activity, "尚未找到原包", "请先打开一次视频，再回到此设置页面主动替换。");
                                return;
                            }
                            dialog.dismiss();
                            // A manual, non-recovery request. Setting resumed to this activity
                            // gives showPending a target immediately instead of waiting for a
                            // resume.
                            pending = new Pending(activity, original,
                                    "用户从设置主动替换", false, true);
                            resumed = new WeakReference<>(activity);
                            showPending();
                        });
                    }
                    dialog.show();
                });
            } catch (Throwable t) {
                MAIN.post(() -> {
                    if (alive(activity)) result(activity, "读取失败", t.toString());
                });
            }
        });
    }

    private static File findOriginal(Context context, JSONObject state) throws Exception {
        // Search order: the last observed package, then the original recorded by enable, then the
        // newest file in cache/chronos_pkg by modification time. Unreadable or non-demand files
        // are skipped, and null is returned when nothing matches.
        for (String key : new String[]{"observedOriginal", "originalPath"}) {
            String path = state.optString(key, "");
            if (path.isEmpty()) continue;
            File file = new File(path);
            try {
                if (isDemandPackage(file)) return file;
            } catch (Exception unreadable) {
                Log.d(TAG, "[ChronosOverride] last package is no longer readable");
            }
        }
        File cache = new File(context.getCacheDir(), "chronos_pkg");
        File[] files = cache.listFiles();
        if (files == null) return null;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            try {
                if (isDemandPackage(file)) return file;
            } catch (Exception unreadable) {
                Log.d(TAG, "[ChronosOverride] skip unreadable cached package");
            }
        }
        return null;
    }

    /**
     * A match on the whole-file digest is enough. Otherwise info.json must report version 3.12.0
     * together with one fixed commit. info.json is parsed before the digest is checked.
     */
    private static boolean isTargetPackage(File file) throws Exception {
        if (!isDemandPackage(file)) return false;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("info.json");
            try (InputStream input = zip.getInputStream(entry)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Caps metadata at 1 MiB: 256 full 4096-byte reads reach exactly 1048576
                    // bytes, and any further byte throws.
                    if (output.size() + count > 1024 * 1024) {
                        throw new IOException("Metadata too large");
                    }
                    output.write(buffer, 0, count);
                }
                JSONObject info = new JSONObject(
                        new String(output.toByteArray(), StandardCharsets.UTF_8));
                return SHA256.equals(hash(file)) || ("3.12.0".equals(
                        info.optString("version")) && "400ac5eae28407c896f2bbcdb6889b935e444da0"
                        .equals(info.optString("commit")));
            }
        }
    }

    /**
     * Never throws; missing files, a missing info.json or read errors become placeholder text for
     * display.
     */
    private static String packageVersion(File file) {
        if (file == null || !file.isFile()) return "未知（未找到包）";
        try {
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry("info.json");
                if (entry == null) return "未知（缺少 info.json）";
                try (InputStream input = zip.getInputStream(entry)) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > 1024 * 1024) {
                            throw new IOException("Metadata too large");
                        }
                        output.write(buffer, 0, count);
                    }
                    JSONObject info = new JSONObject(
                            new String(output.toByteArray(), StandardCharsets.UTF_8));
                    String version = info.optString("version", "未知");
                    String commit = info.optString("commit", "");
                    // The commit is cut to its first 8 characters, so a 40-character commit shows
                    // 8; a shorter one is kept whole.
                    return version + (commit.isEmpty() ? ""
                            : "（commit " + commit.substring(0, Math.min(8, commit.length())) + "）");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "[ChronosOverride] read package version failed: " + e);
            return "未知（读取失败）";
        }
    }

    private static void changeModeFromSettings(Activity activity, String mode) {
        IO.execute(() -> {
            try {
                // Original mode goes through restoreOriginal, which also suppresses prompts. Any
                // other mode is written directly under the class lock.
                if (ORIGINAL.equals(mode)) {
                    restoreOriginal(activity);
                } else {
                    synchronized (ChronosPackageOverride.class) {
                        JSONObject state = readState(activity);
                        // Leaving original mode keeps automatic prompts suppressed.
                        if (ORIGINAL.equals(state.optString("mode", AUTO))) {
                            state.put("suppressMismatchPrompt", true);
                        }
                        state.put("mode", mode);
                        writeState(activity, state);
                    }
                }
                MAIN.post(() -> {
                    // On the main thread: drops any queued request. prompted is set to true after
                    // restoring the original, so no replacement prompt shows in this process, and
                    // reset to false for auto. The recovery flag is reset in both cases.
                    pending = null;
                    prompted = ORIGINAL.equals(mode);
                    recoveryPrompted = false;
                    if (alive(activity)) result(activity, "已保存",
                            ORIGINAL.equals(mode) ? "已恢复原版加载。请彻底重启 B站生效。"
                                    : "下次加载时重新适配原包。此前拒绝或回退过，自动提示仍保持关闭；需要替换请从设置主动操作。请重启 B站。");
                });
            } catch (Throwable t) {
                MAIN.post(() -> {
                    if (alive(activity)) result(activity, "恢复失败", t.toString());
                });
            }
        });
    }

    /**
     * Order matters: the bundled file is verified first and the original backed up next, and the
     * state is written last. Any failure therefore leaves the mode unchanged.
     */
    private static synchronized void enable(Context context, File original) throws Exception {
        ensureBuiltin(context);
        JSONObject state = readState(context);
        File backup = backupOriginal(context, original);
        state.put("backup", backup.getAbsolutePath());
        state.put("originalPath", original.getAbsolutePath());
        state.put("mode", BUILTIN);
        state.put("enabledAtMs", System.currentTimeMillis());
        state.put("bundledSha256", SHA256);
        writeState(context, state);
        Log.d(TAG, "[ChronosOverride] backup=" + backup.getAbsolutePath());
    }

    private static synchronized void restoreOriginal(Context context) throws Exception {
        JSONObject state;
        // An unreadable state file is replaced by a fresh object, so only the mode and suppression
        // keys survive this write.
        try {
            state = readState(context);
        } catch (Exception unreadable) {
            state = new JSONObject();
        }
        state.put("mode", ORIGINAL);
        // Rollback also turns off automatic prompts.
        state.put("suppressMismatchPrompt", true);
        writeState(context, state);
    }

    private static File ensureBuiltin(Context context) throws Exception {
        File output = new File(directory(context), "bundled-3.12.0.zip");
        // Reuses the file on disk when its digest matches; otherwise the bundled bytes are checked
        // before anything is written.
        if (output.isFile() && SHA256.equals(hash(output))) return output;
        byte[] bundled = DanmuScriptPatcher.bundledPackage(context);
        if (!SHA256.equals(hash(bundled))) {
            throw new IOException("内置包摘要校验失败");
        }
        writeAtomic(output, bundled);
        // After the atomic write, the file must also pass the demand-package test before it is
        // returned.
        if (!isDemandPackage(output)) throw new IOException("内置文件不是弹幕引擎包");
        return output;
    }

    private static File backupOriginal(Context context, File original) throws Exception {
        if (!isDemandPackage(original)) {
            throw new IOException("原包不存在或不是弹幕引擎包");
        }
        String sha = hash(original);
        // The file name carries the content digest, so different originals get separate copies and
        // the same original reuses one.
        File backup = new File(directory(context), "original-" + sha + ".zip");
        // Copies only when the backup is missing or its digest differs. failWrite removes the
        // partial temporary file before the error is rethrown.
        if (!backup.isFile() || !sha.equals(hash(backup))) {
            AtomicFile file = new AtomicFile(backup);
            FileOutputStream output = null;
            try (InputStream input = new FileInputStream(original)) {
                output = file.startWrite();
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                file.finishWrite(output);
            } catch (Exception e) {
                if (output != null) file.failWrite(output);
                throw e;
            }
        }
        // Re-hashes the copy after writing, so a truncated or altered backup is reported instead
        // of being returned.
        if (!sha.equals(hash(backup))) throw new IOException("原包副本校验失败");
        return backup;
    }

    private static boolean isDemandPackage(File file) throws Exception {
        return DanmuScriptPatcher.isDemandPackage(file);
    }

    /**
     * Creates the override directory on demand and throws if it cannot exist.
     */
    private static File directory(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "danmu_package_override");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create override directory");
        return dir;
    }

    /**
     * A missing file yields an empty object, so every key falls back to its default, such as mode
     * auto. Malformed JSON throws, and callers treat that as unreadable.
     */
    private static synchronized JSONObject readState(Context context) throws Exception {
        AtomicFile file = new AtomicFile(new File(directory(context), "state.json"));
        try {
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            return new JSONObject();
        }
    }

    private static void writeState(Context context, JSONObject state) throws Exception {
        // Pretty-printed with a two-space indent, stored as UTF-8.
        writeAtomic(new File(directory(context), "state.json"),
                state.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * AtomicFile writes to a temporary file and replaces the target only on finishWrite, so a
     * failed write leaves the previous content in place.
     */
    private static void writeAtomic(File target, byte[] bytes) throws Exception {
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
    }

    /**
     * Streams the file in 16 KiB chunks, so large packages are never fully loaded into memory.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    private static String hash(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Lowercase hex, two characters per byte; masking with 0xff maps byte -1 to "ff". A SHA-256
     * digest gives 64 characters, the same form as the stored digests.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /** Unwraps context wrappers to find the hosting activity. */
    private static Activity activityOf(Context context) {
        Context current = context;
        // Follows getBaseContext through at most 10 wrappers. It stops with null at a context that
        // is not a wrapper, or at a wrapper whose base is itself.
        for (int depth = 0; current != null && depth < 10; depth++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) return null;
            current = base;
        }
        return null;
    }

    private static boolean alive(Activity activity) {
        // An activity counts as usable only if it is non-null, not finishing and not destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Plain message dialog; a failure to show it is only logged.
     */
    private static void result(Activity activity, String title, String message) {
        if (!alive(activity)) return;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton("知道了", null).show();
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] result dialog failed: " + t);
        }
    }

    /**
     * Snapshot of one prompt request, taken when it is queued and used unchanged when showPending
     * displays it.
     */
    private static final class Pending {
        final Context context;
        final File original;
        final String error;
        final boolean recovery;
        final boolean manual;
        final boolean debug;
        final String currentVersion;

        Pending(Context context, File original, String error, boolean recovery) {
            // Four-argument form: an automatic request, not a manual one.
            this(context, original, error, recovery, false);
        }

        Pending(Context context, File original, String error, boolean recovery, boolean manual) {
            // Reads the version from the original file when the caller does not supply it; this
            // opens the zip on the constructing thread.
            this(context, original, error, recovery, manual, packageVersion(original));
        }

        Pending(Context context, File original, String error, boolean recovery, boolean manual,
                String currentVersion) {
            // Keeps the application context, so a queued request does not hold on to an activity.
            // The debug flag is fixed at construction.
            Context application = context.getApplicationContext();
            this.context = application != null ? application : context;
            this.original = original;
            this.error = error;
            this.recovery = recovery;
            this.manual = manual;
            this.debug = isDebugBuild(context);
            this.currentVersion = currentVersion;
        }
    }

    /**
     * Static-only holder, never instantiated.
     */
    private ChronosPackageOverride() {}
}

/*
 * Injects marker times from JSON packets into the host app's native seek-bar marker list and
 * recolors the circles of the injected markers red. install must run first: it resolves the marker
 * constructor and fields, hooks the draw composable's invoke to swap its marker list for a
 * MarkerList wrapper, and hooks the circle renderer. accept validates each packet into an
 * immutable Points object, publishes it in the volatile points field, passes it to
 * DanmuLegacyProgressMarkers and forces a redraw. While drawing, the wrapper's iterator sets a
 * per-thread DrawState flag that lets the circle hook tell injected markers from native ones.
 */
package io.github.jalsario.bilidanmucheck.chronos;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.jalsario.bilidanmucheck.DexKitHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class DanmuProgressMarkers {
    private static final String TAG = "DanmuJump";
    // Packed Compose color value of 0xFFFF4444.
    private static final long RED = 0xFFFF4444_00000000L;
    /**
     * Main-thread handler used for view invalidation and the delayed diagnostic log.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Incremented only on a clear packet; each Points keeps the value current at its creation, and
     * MarkerList stops adding markers once the two differ.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    /**
     * One daemon thread, so record files are written in order, off the caller's thread, without
     * keeping the process alive.
     */
    private static final ExecutorService RECORDS =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DanmuMarkerRecords");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Per-thread stack of DrawState, one entry per nested invoke call, linked through previous.
     */
    private static final ThreadLocal<DrawState> DRAW = new ThreadLocal<>();

    /**
     * Weak reference to the last resumed activity, set by the onResume hook, so the activity is
     * never kept alive by this class.
     */
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Current packet, or null after a clear; readers compare it by identity to detect that a newer
     * packet replaced theirs.
     */
    private static volatile Points points;

    /**
     * Uptime of the last invoke hook, read only by the diagnostic log.
     */
    private static volatile long lastNativeDrawAt;

    private static Class<?> uiStateClass;
    private static Constructor<?> markerConstructor;
    private static Object markerKind;
    private static Field drawStateField;
    private static Field drawMarkersField;
    /**
     * Set only after every hook is in place, so a failed install is retried by the next call.
     */
    private static boolean installed;

    /**
     * A clear event drops all markers; any other packet must carry a duration over one minute, a
     * points array and numeric workId and videoId, or it is ignored.
     */
    static void accept(String packet) {
        try {
            JSONObject root = new JSONObject(packet);
            if ("clear".equals(root.optString("event"))) {
                // The epoch is bumped before points is nulled, so a MarkerList still attached
                // stops adding markers even though it holds the old Points.
                EPOCH.incrementAndGet();
                points = null;
                DanmuLegacyProgressMarkers.clear();
                redraw();
                return;
            }

            long duration = root.optLong("durationMs");
            JSONArray array = root.optJSONArray("points");
            String workId = root.optString("workId");
            String videoId = root.optString("videoId");
            if (duration <= 60_000L || array == null || !workId.matches("[0-9]+")
                || !videoId.matches("[0-9]+")) {
                return;
            }
            List<Long> valid = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                long target = array.getJSONObject(index).optLong("targetMs");
                // Keeps targets strictly between 60 s and the duration, once each; with duration
                // 600000 and targets 30000, 90000, 90000, 600000 only 90000 survives.
                if (target > 60_000L && target < duration && !valid.contains(target)) {
                    valid.add(target);
                }
            }
            Collections.sort(valid);
            // Primitive copy that is never written after publication, so draw threads can read it
            // through the volatile points without locking.
            long[] immutableTargets = new long[valid.size()];
            for (int index = 0; index < immutableTargets.length; index++) {
                immutableTargets[index] = valid.get(index);
            }
            points = new Points(workId + "/" + videoId, duration, EPOCH.get(), immutableTargets);
            // Captured so the delayed check can tell whether this exact packet is still the
            // published one.
            Points current = points;
            DanmuLegacyProgressMarkers.update(current.key, duration, immutableTargets);
            Log.d(TAG, "[ProgressMarkers] videoId=" + videoId + ", points=" + immutableTargets.length
                + ", scanned=" + root.optInt("scannedSegments") + "/" + root.optInt("totalSegments"));
            // The raw packet is saved as markers-<videoId>.json in the app's files directory,
            // overwriting the previous one for that video; it is skipped while no activity has
            // resumed.
            RECORDS.execute(() -> {
                Activity resumed = activity.get();
                if (resumed == null) return;
                try {
                    File directory = new File(
                        resumed.getFilesDir(), "danmu_jump_logs");
                    if (!directory.isDirectory() && !directory.mkdirs()) return;
                    try (FileOutputStream out = new FileOutputStream(
                        new File(directory, "markers-" + videoId + ".json"))) {
                        out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Throwable error) {
                    Log.d(TAG, "[ProgressMarkers] record failed: " + error);
                }
            });
            redraw();
            if (immutableTargets.length > 0) {
                // Diagnostic only: after 3 s, if this packet is still current and neither renderer
                // reports drawing it, logs whether the native draw was ever reached.
                MAIN.postDelayed(() -> {
                    if (points != current || current.circleSeen
                        || DanmuLegacyProgressMarkers.wasDrawn(current.key)) return;
                    Log.d(TAG, "[ProgressMarkers] draw pending: video=" + current.key
                        + ", nativeDrawSeen=" + current.drawSeen
                        + ", lastNativeDrawAt=" + lastNativeDrawAt + "; show the player controls to test the seek bar");
                }, 3_000);
            }
        } catch (Throwable error) {
            Log.d(TAG, "[ProgressMarkers] packet failed\n" + Log.getStackTraceString(error));
        }
    }

    static void install(ClassLoader loader, DexKitHelper finder) {
        // The legacy renderer is installed on every call, before the installed guard.
        DanmuLegacyProgressMarkers.install(loader, finder);
        if (installed) return;
        try {
            uiStateClass = XposedHelpers.findClass(finder.PROGRESS_UI_STATE_CLASS_NAME, loader);
            Class<?> markerClass = XposedHelpers.findClass(finder.PROGRESS_MARKER_UI_CLASS_NAME, loader);
            Class<?> kindClass = XposedHelpers.findClass(
                "com.bilibili.ship.theseus2.united.player.overlay.PlayerProgressMarkerKind", loader);
            markerKind = XposedHelpers.getStaticObjectField(kindClass, "Default");
            // Parameter list matches the arguments built in MarkerList.snapshot: raw duration, two
            // fractions, kind and two strings.
            markerConstructor = markerClass.getDeclaredConstructor(
                long.class, float.class, float.class, kindClass, String.class, String.class);
            markerConstructor.setAccessible(true);

            Class<?> composable = XposedHelpers.findClass(finder.PROGRESS_DRAW_CLASS_NAME, loader);
            // Each lookup needs exactly one non-static field of that exact type, otherwise install
            // aborts.
            drawStateField = uniqueField(composable, uiStateClass);
            drawMarkersField = uniqueField(composable, List.class);

            Class<?> scope = XposedHelpers.findClass("androidx.compose.ui.graphics.drawscope.DrawScope", loader);
            Method nativeCircle = null;
            // Selects the one static drawCircle-…$default method taking 10 parameters, starting
            // with (DrawScope, long, float); zero or several matches abort install rather than
            // hook a guessed method.
            for (Method method : scope.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (!Modifier.isStatic(method.getModifiers())
                    || !method.getName().startsWith("drawCircle-")
                    || !method.getName().endsWith("$default")
                    || params.length != 10 || params[0] != scope || params[1] != long.class
                    || params[2] != float.class) continue;
                if (nativeCircle != null) throw new IllegalStateException("Multiple native circle methods");
                nativeCircle = method;
            }
            if (nativeCircle == null) throw new NoSuchMethodException("Native marker circle renderer");
            XposedBridge.hookMethod(nativeCircle, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    DrawState state = DRAW.get();
                    if (state == null || !state.advertisement) return;
                    param.args[1] = RED;
                    state.advertisement = false;
                    // circleSeen makes this log happen once per packet and also suppresses the
                    // delayed pending log.
                    if (state.data != null && !state.data.circleSeen) {
                        state.data.circleSeen = true;
                        Log.d(TAG, "[ProgressMarkers] native red marker draw reached: video="
                            + state.data.key + ", points=" + state.data.targets.length);
                    }
                }
            });

            XposedHelpers.findAndHookMethod(composable, "invoke", Object.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Pushes a fresh state linked to any outer one, so a nested invoke on the same
                    // thread gets its own flag and the after hook can restore the outer state.
                    DrawState state = new DrawState(DRAW.get());
                    DRAW.set(state);
                    lastNativeDrawAt = SystemClock.uptimeMillis();
                    try {
                        prepareDraw(param.thisObject, state);
                    } catch (Throwable error) {
                        // A failed injection leaves the native list in place; the error is logged
                        // once per packet through mismatchLogged.
                        Points current = points;
                        if (current != null && !current.mismatchLogged) {
                            current.mismatchLogged = true;
                            Log.d(TAG, "[ProgressMarkers] draw injection failed\n"
                                + Log.getStackTraceString(error));
                        }
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    DrawState current = DRAW.get();
                    if (current == null) return;
                    // Pops this call's state, removing the ThreadLocal entry entirely when it was
                    // the outermost.
                    if (current.previous == null) DRAW.remove();
                    else DRAW.set(current.previous);
                }
            });

            // Hooks every activity of the process, so activity tracks whichever screen resumed
            // last.
            XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    activity = new WeakReference<>((Activity) param.thisObject);
                }
            });

            installed = true;
            Log.d(TAG, "[ProgressMarkers] native renderer installed: " + composable.getName());
        } catch (Throwable error) {
            Log.d(TAG, "[ProgressMarkers] native renderer unavailable\n"
                + Log.getStackTraceString(error));
        }
    }

    /**
     * Type comparison is exact, so subclasses of the requested type do not count as matches.
     */
    private static Field uniqueField(Class<?> owner, Class<?> type) throws Exception {
        Field result = null;
        for (Field field : owner.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != type) continue;
            if (result != null) {
                throw new IllegalStateException("Multiple " + type.getName() + " fields");
            }
            result = field;
        }
        if (result == null) {
            throw new NoSuchFieldException(owner.getName() + ": " + type.getName());
        }
        result.setAccessible(true);
        return result;
    }

    /**
     * Unwraps a MarkerList already installed to reach the native list, so wrappers never nest; the
     * native list is restored when there are no targets or the durations disagree.
     */
    private static void prepareDraw(Object composable, DrawState state) throws Exception {
        Object markersValue = drawMarkersField.get(composable);
        if (!(markersValue instanceof List<?>)) return;
        List<?> original = markersValue instanceof MarkerList
            ? ((MarkerList) markersValue).original : (List<?>) markersValue;
        Points current = points;
        if (current == null || current.targets.length == 0) {
            if (markersValue instanceof MarkerList) drawMarkersField.set(composable, original);
            return;
        }
        current.drawSeen = true;
        // When the native duration cannot be read, the packet's own duration is used, which always
        // passes the check below.
        long nativeDuration = durationMillis(drawStateField.get(composable));
        if (nativeDuration <= 0L) nativeDuration = current.duration;
        // Allows up to 1 s of difference: packet 600000 ms against native 600800 ms attaches,
        // against 602000 ms it does not.
        if (Math.abs(current.duration - nativeDuration) > 1_000L) {
            if (markersValue instanceof MarkerList) drawMarkersField.set(composable, original);
            if (!current.mismatchLogged) {
                current.mismatchLogged = true;
                Log.d(TAG, "[ProgressMarkers] duration mismatch: nativeMs=" + nativeDuration
                    + ", packetMs=" + current.duration + ", video=" + current.key);
            }
            return;
        }
        // A new wrapper is built only when the packet or the native duration changed since the
        // last attach.
        if (!(markersValue instanceof MarkerList)
            || ((MarkerList) markersValue).data != current
            || ((MarkerList) markersValue).duration != nativeDuration) {
            drawMarkersField.set(composable, new MarkerList(original, nativeDuration, current));
            Log.d(TAG, "[ProgressMarkers] native marker list attached: video=" + current.key
                + ", points=" + current.targets.length + ", durationMs=" + nativeDuration);
        }
        // Lets the circle hook name the packet in its one-time log.
        state.data = current;
    }

    /**
     * Reads the first kotlin.time.Duration field of the UI state through its unbox-impl method;
     * returns -1 for a null state, a null value or any reflection failure.
     */
    private static long durationMillis(Object state) {
        if (state == null) return -1L;
        try {
            for (Field field : uiStateClass.getDeclaredFields()) {
                if (!field.getType().getName().equals("kotlin.time.Duration")) continue;
                field.setAccessible(true);
                Object duration = field.get(state);
                if (duration == null) return -1L;
                Method unbox = duration.getClass().getDeclaredMethod("unbox-impl");
                unbox.setAccessible(true);
                long value = ((Number) unbox.invoke(duration)).longValue();
                // Kotlin Duration: low bit 0 means nanoseconds, 1 means milliseconds.
                return (value & 1L) == 0L ? (value >> 1) / 1_000_000L : value >> 1;
            }
        } catch (Throwable ignored) {
        }
        return -1L;
    }

    /**
     * Posted to the main thread because views may only be invalidated there; skipped when no live
     * activity is tracked.
     */
    private static void redraw() {
        MAIN.post(() -> {
            Activity current = activity.get();
            if (current == null || current.isFinishing()) return;
            invalidate(current.getWindow().getDecorView(), 0);
        });
    }

    /**
     * Invalidates the decor view and its descendants down to 24 levels below it; deeper views are
     * not invalidated directly.
     */
    private static void invalidate(View view, int depth) {
        view.invalidate();
        if (depth >= 24 || !(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            invalidate(group.getChildAt(index), depth + 1);
        }
    }

    /**
     * Immutable packet data keyed as workId/videoId; the three volatile flags are written on draw
     * threads and read from the main handler, and drive one-time logs.
     */
    private static final class Points {
        final String key;
        final long duration;
        final long epoch;
        final long[] targets;
        volatile boolean drawSeen;
        volatile boolean circleSeen;
        volatile boolean mismatchLogged;

        Points(String key, long duration, long epoch, long[] targets) {
            this.key = key;
            this.duration = duration;
            this.epoch = epoch;
            this.targets = targets;
        }
    }

    /**
     * Read-only list that rebuilds its contents on every get, size and iterator call: the native
     * entries followed by one injected marker per target, each call costing time in proportion to
     * the targets.
     */
    private static final class MarkerList extends AbstractList<Object> {
        private final List<?> original;
        private final long duration;
        private final Points data;

        MarkerList(List<?> original, long duration, Points data) {
            this.original = original;
            this.duration = duration;
            this.data = data;
        }

        private List<Object> snapshot(Set<Object> advertisements) {
            List<Object> result = new ArrayList<>(original);
            // A replaced packet or a bumped epoch yields only the native entries, hiding markers
            // before the next prepareDraw restores the native list.
            if (points != data || data.epoch != EPOCH.get()) return result;
            try {
                for (long target : data.targets) {
                    // Position along the bar, for example 90000 / 600000 = 0.15.
                    float fraction = (float) ((double) target / duration);
                    // First argument is a raw Kotlin Duration in nanoseconds (value shifted left by one).
                    Object marker = markerConstructor.newInstance(
                        Math.multiplyExact(target, 2_000_000L), fraction, fraction,
                        markerKind, "疑似广告结束", "");
                    result.add(marker);
                    // Collected in an identity set, so equals on marker objects cannot mistake a
                    // native entry for an injected one.
                    if (advertisements != null) advertisements.add(marker);
                }
            } catch (Throwable error) {
                Log.d(TAG, "[ProgressMarkers] build marker failed: " + error);
            }
            return result;
        }

        @Override
        public Object get(int index) {
            return snapshot(null).get(index);
        }

        @Override
        public int size() {
            return snapshot(null).size();
        }

        @Override
        public Iterator<Object> iterator() {
            // Each next call sets the current thread's advertisement flag to whether the returned
            // entry is injected; the flag stays until the circle hook consumes it or the next call
            // overwrites it.
            Set<Object> ads = Collections.newSetFromMap(new IdentityHashMap<>());
            Iterator<Object> iterator = snapshot(ads).iterator();
            return new Iterator<Object>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Object next() {
                    Object value = iterator.next();
                    DrawState state = DRAW.get();
                    if (state != null) state.advertisement = ads.contains(value);
                    return value;
                }
            };
        }
    }

    /**
     * Per-invoke draw context: the packet being drawn and whether the last entry returned by the
     * iterator was injected.
     */
    private static final class DrawState {
        final DrawState previous;
        Points data;
        boolean advertisement;

        DrawState(DrawState previous) {
            this.previous = previous;
        }
    }
}

/*
 * Adds marker points to an app's own seek bar and snaps touch input to them. `install` finds, by
 * reflection, the view's progress manager with its `(int, List)` setter and point list, then hooks
 * that setter, the view's `draw` and the framework `onTouchEvent`. `update` and `clear` replace
 * the shared volatile `data` and post `refresh`, which reapplies the data to every live, shown
 * view on the main thread. Each view gets a `Binding`, which holds the app's own points so markers
 * are re-merged rather than piled up. `wasDrawn` turns true once a draw finishes after the current
 * data was applied.
 */
package io.github.jalsario.bilidanmucheck.chronos;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.jalsario.bilidanmucheck.DexKitHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DanmuLegacyProgressMarkers {
	/**
	 * Key prefix for Xposed extra instance fields; the suffixes ".input", ".magnet" and ".event"
	 * derive separate slots from it.
	 */
	private static final String BINDING = "danmuJump.legacyMarkerBinding";

	private static final String TAG = "DanmuJump";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Weak references let the views be garbage collected; every access holds the list's lock, and
	 * `refresh` prunes cleared entries.
	 */
	private static final List<WeakReference<View>> VIEWS = new ArrayList<>();
	/**
	 * Each update creates a new instance, and bindings compare it by identity against
	 * `Binding.applied` to see whether they must reapply.
	 */
	private static volatile Data data;
	private static boolean installed;
	private static Constructor<?> pointConstructor;
	private static Field sourcePoints;
	private static Method getter;
	private static Method setter;

	/**
	 * `Data` clones `targets`, so the caller may reuse its array afterwards.
	 */
	static void update(String key, long duration, long[] targets) {
		data = new Data(key, duration, targets);
		refresh();
	}

	static void clear() {
		data = null;
		refresh();
	}

	static boolean wasDrawn(String key) {
		Data value = data;
		return value != null && value.key.equals(key) && value.drawn;
	}

	static void install(ClassLoader loader, DexKitHelper helper) {
		if (installed) {
			return;
		}
		try {
			// Class names come from `DexKitHelper`, so this works on whichever classes it
			// resolved.
			Class<?> view = XposedHelpers.findClass(helper.PROGRESS_VIEW_CLASS_NAME, loader);
			Class<?> point = XposedHelpers.findClass(helper.PROGRESS_POINT_CLASS_NAME, loader);
			Class<?> function = XposedHelpers.findClass("kotlin.jvm.functions.Function1", loader);
			// This signature must match the six arguments that `merge` passes: position, 0, false,
			// an int, the radius and a null function.
			pointConstructor = point.getDeclaredConstructor(
					int.class, int.class, boolean.class, Integer.class, Float.class, function
			);
			pointConstructor.setAccessible(true);
			// The getter is the only no-argument, non-static method returning an object whose type
			// has exactly one `(int, List)` setter; a second such getter aborts the install.
			for (Method method : view.getDeclaredMethods()) {
				if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
						|| method.getReturnType().isPrimitive()) {
					continue;
				}
				Method candidate = findSetter(method.getReturnType());
				if (candidate != null) {
					if (getter != null) {
						throw new IllegalStateException("Multiple native progress manager getters");
					}
					getter = method;
					setter = candidate;
				}
			}
			if (getter == null) {
				throw new NoSuchMethodException("Native progress manager getter");
			}
			getter.setAccessible(true);
			setter.setAccessible(true);
			// The manager must have exactly one instance `ArrayList` field; `apply` reads it to
			// seed a binding when the setter hook has not yet recorded any input.
			for (Field field : getter.getReturnType().getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && field.getType() == ArrayList.class) {
					if (sourcePoints != null) {
						throw new IllegalStateException("Multiple native source point lists");
					}
					sourcePoints = field;
				}
			}
			if (sourcePoints == null) {
				throw new NoSuchFieldException("Native source point list");
			}
			sourcePoints.setAccessible(true);

			// Records the app's own points and merges the marker points into every external setter call.
			XposedBridge.hookMethod(setter, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					Binding binding = (Binding) XposedHelpers.getAdditionalInstanceField(
							param.thisObject, BINDING
					);
					// Calls made by `apply` set `internal`, so they pass through untouched instead
					// of being merged again.
					if (binding != null && binding.internal) {
						return;
					}
					try {
						XposedHelpers.setAdditionalInstanceField(
								param.thisObject, BINDING + ".input",
								new NativeInput(((Number) param.args[0]).intValue(), param.args[1])
						);
						// Before any binding exists, only the raw input is kept; `apply` uses it
						// later as the base and the native duration.
						if (binding == null) {
							return;
						}
						binding.nativeDuration = ((Number) param.args[0]).intValue();
						// The app's list becomes the new base, so later merges start from its own
						// points and never include stale markers.
						binding.base = param.args[1] instanceof List
								? new ArrayList<Object>((List<?>) param.args[1]) : new ArrayList<Object>();
						Data current = data;
						if (binding.nativeDuration <= 0 && current != null) {
							// Clamping keeps durations longer than `Integer.MAX_VALUE` ms from
							// wrapping to a negative int.
							param.args[0] = (int) Math.min(Integer.MAX_VALUE, current.duration);
						}
						param.args[1] = merge(binding, current);
						binding.applied = current;
					} catch (Throwable error) {
						Log.d(TAG, "[ProgressMarkers] legacy setter failed\n" + Log.getStackTraceString(error));
					}
				}
			});
			XposedHelpers.findAndHookMethod(view, "draw", Canvas.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					try {
						apply((View) param.thisObject);
					} catch (Throwable error) {
						Log.d(TAG, "[ProgressMarkers] legacy draw setup failed\n" + Log.getStackTraceString(error));
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) {
					Binding binding = (Binding) XposedHelpers.getAdditionalInstanceField(
							param.thisObject, BINDING
					);
					Data current = data;
					// Only the first completed draw with the current data, checked by identity,
					// sets `drawn`, so the log line appears once per update.
					if (!param.hasThrowable() && binding != null && current != null && binding.applied == current
							&& current.targets.length > 0 && !current.drawn) {
						current.drawn = true;
						Log.d(TAG, "[ProgressMarkers] legacy native draw completed: video=" + current.key
								+ ", points=" + current.targets.length
								+ ", view=" + param.thisObject.getClass().getName());
					}
				}
			});
			// `installMagnet` catches its own failures, so the markers still install without
			// snapping.
			installMagnet(view);
			installed = true;
			Log.d(TAG, "[ProgressMarkers] legacy renderer installed: view=" + view.getName()
					+ ", manager=" + getter.getReturnType().getName() + ", point=" + point.getName());
		} catch (Throwable error) {
			Log.d(TAG, "[ProgressMarkers] legacy renderer unavailable\n" + Log.getStackTraceString(error));
		}
	}

	/** Snaps drag and release positions on the seek bar to nearby marker targets. */
	private static void installMagnet(Class<?> view) {
		try {
			Method touch = null;
			// The search starts above the view class and hooks a framework method shared by other
			// seek bars, which is why the hook checks `view.isInstance` first.
			for (Class<?> type = view.getSuperclass(); type != null && touch == null; type = type.getSuperclass()) {
				try {
					touch = type.getDeclaredMethod("onTouchEvent", MotionEvent.class);
				} catch (NoSuchMethodException ignored) {
				}
			}
			if (touch == null) {
				throw new NoSuchMethodException("Framework seek touch handler");
			}
			XposedBridge.hookMethod(touch, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					if (!view.isInstance(param.thisObject)) {
						return;
					}
					try {
						View self = (View) param.thisObject;
						MotionEvent event = (MotionEvent) param.args[0];
						MagnetState state = (MagnetState) XposedHelpers.getAdditionalInstanceField(
								self, BINDING + ".magnet"
						);
						if (state == null) {
							state = new MagnetState();
							XposedHelpers.setAdditionalInstanceField(self, BINDING + ".magnet", state);
						}
						int action = event.getActionMasked();
						Data current = data;
						// Any disabled view, missing data, multi-touch or cancel drops the held
						// target, so no later move can snap.
						if (!self.isEnabled() || current == null || current.targets.length == 0
								|| event.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL) {
							state.reset();
							return;
						}
						// A press only arms the state and records the video key; snapping starts
						// with the first move.
						if (action == MotionEvent.ACTION_DOWN) {
							state.reset();
							state.active = true;
							state.key = current.key;
							return;
						}
						// A key mismatch means the data changed mid-drag, so the gesture stops
						// snapping until the next press.
						if (!state.active || !current.key.equals(state.key)) {
							state.reset();
							return;
						}
						if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
							return;
						}
						long previous = state.target;
						boolean mirrored = mirrored(self);
						float width = self.getWidth() - self.getPaddingLeft() - self.getPaddingRight();
						long target = selectMagnet(current, state, event.getX(), self.getPaddingLeft(),
								width, self.getResources().getDisplayMetrics().density, mirrored
						);
						// Example: a 30000 ms target in a 120000 ms video gives a ratio of 0.25;
						// with width 800 and left padding 16, x = 216, or 616 when mirrored.
						if (target >= 0L && width > 0f) {
							float ratio = (float) ((double) target / current.duration);
							float x = (mirrored ? 1f - ratio : ratio) * width + self.getPaddingLeft();
							// A copy is changed instead of the app's event and recycled in the
							// after hook through the object extra.
							MotionEvent replacement = MotionEvent.obtain(event);
							replacement.setLocation(x, event.getY());
							param.args[0] = replacement;
							param.setObjectExtra(BINDING + ".event", replacement);
							if (previous != target || action == MotionEvent.ACTION_UP) {
								Log.d(TAG, "[ProgressMagnet] "
										+ (action == MotionEvent.ACTION_UP ? "release" : "capture")
										+ " targetMs=" + target + ", video=" + current.key);
							}
						}
						if (action == MotionEvent.ACTION_UP) {
							state.reset();
						}
					} catch (Throwable error) {
						Log.d(TAG, "[ProgressMagnet] touch failed: " + error);
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) {
					MotionEvent replacement = (MotionEvent) param.getObjectExtra(BINDING + ".event");
					if (replacement != null) {
						replacement.recycle();
					}
				}
			});
			Log.d(TAG, "[ProgressMagnet] installed: capture=14dp/5s, release=22dp/8s");
		} catch (Throwable error) {
			Log.d(TAG, "[ProgressMagnet] unavailable\n" + Log.getStackTraceString(error));
		}
	}

	/** Keeps the held target within 22dp/8s, otherwise picks the nearest target within 14dp/5s, or -1. */
	private static long selectMagnet(
			Data current, MagnetState state, float x, float left, float width, float density, boolean mirrored
	) {
		// Zero width, zero duration or a NaN or infinite x clears the held target instead of
		// dividing by zero.
		if (width <= 0f || current.duration <= 0L || !Float.isFinite(x)) {
			state.target = -1L;
			return -1L;
		}
		float ratio = (x - left) / width;
		double time = (mirrored ? 1.0 - ratio : ratio) * current.duration;
		// Holding uses a wider window than capture, so a held target is not dropped by small
		// jitter; at density 3 that is 66 px against 42 px.
		if (state.target >= 0L) {
			boolean present = false;
			for (long value : current.targets) {
				if (value == state.target) {
					present = true;
					break;
				}
			}
			double pixels = width * (Math.abs(time - state.target) / current.duration);
			// A target gone from the list after an update is never held.
			if (present && pixels <= 22f * density && Math.abs(time - state.target) <= 8_000d) {
				return state.target;
			}
		}
		long best = -1L;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (long target : current.targets) {
			double distance = Math.abs(time - target);
			double pixels = width * (distance / current.duration);
			// The strict comparison keeps the first of two equally distant targets.
			if (distance <= 5_000d && pixels <= 14f * density && distance < bestDistance) {
				bestDistance = distance;
				best = target;
			}
		}
		// Storing -1 when nothing is in range also releases any previous hold.
		state.target = best;
		return best;
	}

	/**
	 * Only RTL layouts can be mirrored; the framework field `mMirrorForRtl` decides, and if it
	 * cannot be found or read the view is treated as mirrored.
	 */
	private static boolean mirrored(View view) {
		if (view.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
			return false;
		}
		for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField("mMirrorForRtl");
				field.setAccessible(true);
				return field.getBoolean(view);
			} catch (NoSuchFieldException ignored) {
			} catch (Throwable ignored) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Returns null for zero or several matches, so a manager with an ambiguous setter is never
	 * picked in the getter search.
	 */
	private static Method findSetter(Class<?> manager) {
		Method result = null;
		for (Method method : manager.getDeclaredMethods()) {
			Class<?>[] parameters = method.getParameterTypes();
			if (!Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
					&& parameters.length == 2 && parameters[0] == int.class && parameters[1] == List.class) {
				if (result != null) {
					return null;
				}
				result = method;
			}
		}
		return result;
	}

	/**
	 * Example: a 60000 ms target in a 120000 ms video with a native maximum of 1000 lands at 500;
	 * points at 0 or at the maximum are dropped.
	 */
	private static List<Object> merge(Binding binding, Data current) throws Exception {
		List<Object> result = new ArrayList<>(binding.base);
		if (current == null || current.duration <= 0L) {
			return result;
		}
		int maximum = binding.nativeDuration > 0 ? binding.nativeDuration
				: (int) Math.min(Integer.MAX_VALUE, current.duration);
		for (long target : current.targets) {
			int position = (int) Math.round((double) target * maximum / current.duration);
			if (position <= 0 || position >= maximum) {
				continue;
			}
			result.add(pointConstructor.newInstance(position, 0, false, -48060, binding.radius, null));
		}
		return result;
	}

	/**
	 * The first call creates the binding and stores it on both the view and the manager, so the
	 * setter hook can find it from the manager.
	 */
	private static void apply(View view) throws Exception {
		Binding binding = (Binding) XposedHelpers.getAdditionalInstanceField(view, BINDING);
		if (binding == null) {
			Object manager = getter.invoke(view);
			Object source = sourcePoints.get(manager);
			NativeInput input = (NativeInput) XposedHelpers.getAdditionalInstanceField(
					manager, BINDING + ".input"
			);
			binding = new Binding(manager,
					input != null ? input.points : source instanceof List<?> ? (List<?>) source : new ArrayList<Object>(),
					view.getResources().getDisplayMetrics().density
			);
			if (input != null) {
				binding.nativeDuration = input.duration;
			}
			XposedHelpers.setAdditionalInstanceField(view, BINDING, binding);
			XposedHelpers.setAdditionalInstanceField(manager, BINDING, binding);
			synchronized (VIEWS) {
				VIEWS.add(new WeakReference<>(view));
			}
			Log.d(TAG, "[ProgressMarkers] legacy seekbar observed: " + view.getClass().getName());
		}
		Data current = data;
		// An identity match means this data, or the same null after a clear, is already in the
		// manager, so nothing is reset.
		if (binding.applied == current) {
			return;
		}
		// The app's own duration wins; otherwise the data duration is used, or 0 after a clear.
		int duration = binding.nativeDuration > 0 ? binding.nativeDuration
				: current == null ? 0 : (int) Math.min(Integer.MAX_VALUE, current.duration);
		binding.internal = true;
		// `finally` clears `internal` even when the setter throws, while `applied` is set only
		// after it succeeds, so the next draw retries.
		try {
			setter.invoke(binding.manager, duration, merge(binding, current));
			binding.applied = current;
		} finally {
			binding.internal = false;
		}
		view.invalidate();
		if (current != null) {
			Log.d(TAG, "[ProgressMarkers] legacy points applied: video=" + current.key
					+ ", points=" + current.targets.length + ", nativeMaximum=" + duration);
		}
	}

	/**
	 * Work is posted to the main looper because it touches views; views that are not shown catch
	 * up through the draw hook.
	 */
	private static void refresh() {
		MAIN.post(() -> {
			synchronized (VIEWS) {
				for (Iterator<WeakReference<View>> iterator = VIEWS.iterator(); iterator.hasNext(); ) {
					View view = iterator.next().get();
					if (view == null) {
						iterator.remove();
						continue;
					}
					try {
						if (view.isShown()) {
							apply(view);
						}
					} catch (Throwable error) {
						Log.d(TAG, "[ProgressMarkers] legacy refresh failed: " + error);
					}
				}
			}
		});
	}

	/**
	 * `drawn` is written by the draw hook and read by `wasDrawn` without a lock, hence volatile.
	 */
	private static final class Data {
		final String key;
		final long duration;
		final long[] targets;
		volatile boolean drawn;

		Data(String key, long duration, long[] targets) {
			this.key = key;
			this.duration = duration;
			this.targets = targets.clone();
		}
	}

	/**
	 * One binding is shared by a view and its manager; `radius` is 3 dp with a floor of 2, e.g.
	 * 8.25 at density 2.75.
	 */
	private static final class Binding {
		final Object manager;
		final float radius;
		List<Object> base;
		Data applied;
		boolean internal;
		int nativeDuration;

		Binding(Object manager, List<?> base, float density) {
			this.manager = manager;
			this.base = new ArrayList<>(base);
			this.radius = Math.max(2f, 3f * density);
		}
	}

	/**
	 * The last arguments the app passed to the setter before the view had a binding.
	 */
	private static final class NativeInput {
		final int duration;
		final List<?> points;

		NativeInput(int duration, Object points) {
			this.duration = duration;
			this.points = points instanceof List<?> ? new ArrayList<>((List<?>) points) : new ArrayList<>();
		}
	}

	/**
	 * Per-view drag state stored as an extra field; `target` is -1 when nothing is held.
	 */
	private static final class MagnetState {
		boolean active;
		String key;
		long target = -1L;

		void reset() {
			active = false;
			key = null;
			target = -1L;
		}
	}
}

/*
 * Installs Xposed hooks into the host app so that, once a matching fragment has built its view, a
 * settings button is inserted at the start of its top toolbar; tapping it opens the
 * following-filter settings. hook() patches ExhibitionFragment.onCreateView and then installs a
 * probe on androidx Fragment.performCreateView, which is limited to fragment classes whose names
 * contain ".following." or ".dynamic.". Both paths pass the created root view to inspectAndAdd,
 * which calls addButton. addButton finds the toolbar, tab strip, title and publish menu and checks
 * that they have the expected ConstraintLayout structure, logging a view-tree dump and giving up
 * on any mismatch. The shared HOOKED set, used as its own lock, makes repeated hook() calls
 * install each hook at most once per class.
 */
package io.github.jalsario.bilidanmucheck.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FollowingTopLeftButton {
    private static final String TAG = "FollowingTopLeft";
    /**
     * Tag placed on the inserted button. addButton checks for it first, so a root view reached by
     * both hooks (ExhibitionFragment's name also contains ".following.") gets only one button.
     */
    private static final String BUTTON_TAG = "jalsario.following.settings.v1";
    /**
     * Classes already hooked. It is also the lock for the check-hook-add sequence, so concurrent
     * callers cannot hook the same method twice.
     */
    private static final Set<Class<?>> HOOKED = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void hook(ClassLoader loader) {
        try {
            Class<?> fragment = XposedHelpers.findClass(
                    "com.bilibili.bplus.following.home.ui.exhibition.ExhibitionFragment",
                    loader
            );
            // HOOKED.add runs only after findAndHookMethod returns normally, so a failed install
            // leaves the class unrecorded and a later call tries again.
            synchronized (HOOKED) {
                if (HOOKED.contains(fragment)) return;
                XposedHelpers.findAndHookMethod(
                        fragment,
                        "onCreateView",
                        LayoutInflater.class,
                        ViewGroup.class,
                        Bundle.class,
                        new XC_MethodHook() {
                            @Override protected void afterHookedMethod(MethodHookParam param) {
                                Log.d(TAG, "[Entry] onCreateView invoked"
                                        + ", fragment=" + param.thisObject.getClass().getName()
                                        + ", pid=" + android.os.Process.myPid()
                                        + ", error=" + param.hasThrowable());
                                // If the original method threw, there is no usable view, so the
                                // button is not added.
                                if (param.hasThrowable()) {
                                    Log.d(TAG, "[Entry] original failed: "
                                            + Log.getStackTraceString(param.getThrowable()));
                                    return;
                                }
                                if (!(param.getResult() instanceof View)) {
                                    Log.d(TAG, "[Entry] returned no View");
                                    return;
                                }
                                inspectAndAdd((View) param.getResult(), "ExhibitionFragment.onCreateView");
                            }
                        }
                );
                HOOKED.add(fragment);
                Log.d(TAG, "ExhibitionFragment.onCreateView hook installed");
            }
        } catch (Throwable t) {
            Log.d(TAG, "Hook installation failed: " + Log.getStackTraceString(t));
        }
        // Runs whether or not the ExhibitionFragment hook succeeded, so it still applies when that
        // class is absent from the host.
        installFragmentProbe(loader);
    }

    private static void installFragmentProbe(ClassLoader loader) {
        try {
            Class<?> fragment = XposedHelpers.findClass("androidx.fragment.app.Fragment", loader);
            synchronized (HOOKED) {
                if (HOOKED.contains(fragment)) return;
                XposedHelpers.findAndHookMethod(
                        fragment,
                        "performCreateView",
                        LayoutInflater.class,
                        ViewGroup.class,
                        Bundle.class,
                        new XC_MethodHook() {
                            @Override protected void afterHookedMethod(MethodHookParam param) {
                                String name = param.thisObject.getClass().getName();
                                // This hook fires for every androidx Fragment in the process, so
                                // all other fragments are dropped here by a substring match on the
                                // class name.
                                if (!name.contains(".following.") && !name.contains(".dynamic.")) return;
                                Log.d(TAG, "[FragmentProbe] created=" + name
                                        + ", error=" + param.hasThrowable());
                                if (param.hasThrowable()) return;
                                try {
                                    // Called reflectively because the Fragment class is the host's
                                    // copy. A null or non-View result is only logged.
                                    Object view = XposedHelpers.callMethod(param.thisObject, "getView");
                                    if (view instanceof View) inspectAndAdd((View) view, name);
                                    else Log.d(TAG, "[FragmentProbe] no view: " + name);
                                } catch (Throwable t) {
                                    Log.d(TAG, "[FragmentProbe] inspect failed: " + t);
                                }
                            }
                        }
                );
                HOOKED.add(fragment);
                Log.d(TAG, "[FragmentProbe] performCreateView hook installed");
            }
        } catch (Throwable t) {
            Log.d(TAG, "[FragmentProbe] installation failed: " + t);
        }
    }

    /**
     * Catches everything, so a layout surprise is logged instead of propagating into the host's
     * fragment creation.
     */
    private static void inspectAndAdd(View root, String source) {
        try {
            Log.d(TAG, "[Root] source=" + source
                    + ", contextPackage=" + root.getContext().getPackageName()
                    + ", resource=" + resourceName(root));
            addButton(root);
        } catch (Throwable t) {
            Log.d(TAG, "Failed to add settings button: " + Log.getStackTraceString(t));
        }
    }

    private static void addButton(View root) {
        // Keeps repeated inspection of the same tree from adding a second button.
        if (root.findViewWithTag(BUTTON_TAG) != null) return;

        // Fallback ids are the host app's resource ids
        View toolbar = find(root, "nav_top_bar", 2131304944);
        View tabs = find(root, "toolbar_tabs", 2131314577);
        View titleView = find(root, "title", 2131308958);
        View publish = find(root, "fo_publish_menu", 2131302279);
        // The widgets are matched by class-name suffix. Any other widget class, or a missing view,
        // counts as a mismatch.
        if (!(toolbar instanceof ViewGroup)
                || !toolbar.getClass().getName().endsWith("Toolbar")
                || tabs == null
                || !tabs.getClass().getName().endsWith("DynamicTabStrip")
                || !(tabs.getParent() instanceof ViewGroup)) {
            Log.d(TAG, "[LayoutMismatch] toolbar=" + describe(toolbar)
                    + ", tabs=" + describe(tabs));
            dumpToolbarTree(root);
            return;
        }

        ViewGroup parent = (ViewGroup) tabs.getParent();
        // The publish menu must be a sibling of the tabs, because its measured width later sets
        // the space kept clear.
        if (!inside(parent, toolbar) || publish == null || publish.getParent() != parent) {
            Log.d(TAG, "[LayoutMismatch] child hierarchy differs: container="
                    + describe(parent) + ", publish=" + describe(publish));
            dumpToolbarTree(toolbar);
            return;
        }

        ViewGroup.LayoutParams template = tabs.getLayoutParams();
        // The new params are built as the same class as the tabs' params, so the ConstraintLayout
        // parent accepts them.
        if (template == null || !template.getClass().getName()
                .contains("constraintlayout.widget.ConstraintLayout$LayoutParams")) {
            Log.d(TAG, "[LayoutMismatch] expected ConstraintLayout.LayoutParams, got "
                    + (template == null ? "null" : template.getClass().getName()));
            return;
        }

        Context context = root.getContext();
        // Converts 48 dp to pixels; at density 2.75 this gives 132 px for both width and height.
        int size = dp(context, 48);
        // The host's ConstraintLayout class is only reachable through reflection
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) XposedHelpers
                .newInstance(template.getClass(), size, size);
        // 0 is ConstraintLayout's parent id, so these three constraints pin the button to the
        // parent's start edge and centre it vertically.
        XposedHelpers.setIntField(params, "startToStart", 0);
        XposedHelpers.setIntField(params, "topToTop", 0);
        XposedHelpers.setIntField(params, "bottomToBottom", 0);

        TextView button = new TextView(context);
        button.setId(View.generateViewId());
        button.setTag(BUTTON_TAG);
        button.setText("设置");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("关注页设置");
        button.setClickable(true);
        button.setFocusable(true);
        if (titleView instanceof TextView) {
            // Copies the title's whole ColorStateList, so every state of the button uses the
            // title's colours.
            button.setTextColor(((TextView) titleView).getTextColors());
        }

        TypedValue outValue = new TypedValue();
        // The attribute can resolve to a value with no resource id, and that case is skipped.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                && outValue.resourceId != 0) {
            button.setBackgroundResource(outValue.resourceId);
        }
        button.setTooltipText("关注页设置");
        button.setOnClickListener(v -> showSettings(v.getContext()));

        // Space is reserved before the button is added, so the first layout already keeps the
        // start area clear. Margins are set on both sides so the tabs stay centred.
        reserveSpace(tabs, size);
        if (titleView != null && titleView.getParent() == parent) reserveSpace(titleView, size);
        parent.addView(button, params);
        // Once laid out, keep the tabs and title clear of the wider of the button and the publish menu
        publish.post(() -> {
            int reserved = Math.max(size, publish.getWidth());
            reserveSpace(tabs, reserved);
            if (titleView != null && titleView.getParent() == parent) {
                reserveSpace(titleView, reserved);
            }
        });
        Log.d(TAG, "[Added] Settings button added to " + parent.getClass().getName());
        // Logged after layout to confirm the button really has a size and is shown.
        button.post(() -> Log.d(TAG, "[ButtonLayout] shown=" + button.isShown()
                + ", visibility=" + button.getVisibility()
                + ", width=" + button.getWidth()
                + ", height=" + button.getHeight()));
    }

    /**
     * Does nothing for params without margins. Each margin becomes the larger of its current value
     * and size. Setting constrainedWidth makes a wrap_content width respect the constraints, so
     * the view shrinks instead of running under the button.
     */
    private static void reserveSpace(View view, int size) {
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) raw;
        margins.setMarginStart(Math.max(margins.getMarginStart(), size));
        margins.setMarginEnd(Math.max(margins.getMarginEnd(), size));
        try {
            XposedHelpers.setBooleanField(margins, "constrainedWidth", true);
        } catch (NoSuchFieldError ignored) {
            Log.d(TAG, "constrainedWidth unavailable in host ConstraintLayout");
        }
        // Setting the params again makes the parent lay out with the changed margins.
        view.setLayoutParams(margins);
    }

    /**
     * Walks up from child itself and stops at the first parent that is not a View, such as the
     * window root.
     */
    private static boolean inside(View child, View ancestor) {
        View current = child;
        while (current != null) {
            if (current == ancestor) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * Tries the id name in several packages in order; the LinkedHashSet keeps that order and drops
     * duplicates. After that it scans the tree by entry name, and the numeric id is used only when
     * both fail.
     */
    private static View find(View root, String name, int fallbackId) {
        Context context = root.getContext();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        packages.add(context.getPackageName());
        try {
            // A root with no id, or an unknown id, throws NotFoundException; that package is then
            // simply not added.
            packages.add(root.getResources().getResourcePackageName(root.getId()));
        } catch (Resources.NotFoundException ignored) {}
        packages.add("tv.danmaku.bili");
        packages.add("tv.danmaku.bili.hd");
        packages.add("com.bilibili.app.in");
        for (String pkg : packages) {
            int id = context.getResources().getIdentifier(name, "id", pkg);
            // getIdentifier returns 0 when the name is unknown in that package.
            View result = id == 0 ? null : root.findViewById(id);
            if (result != null) {
                Log.d(TAG, "[Find] " + name + " via " + pkg + " -> " + describe(result));
                return result;
            }
        }
        // The one-element array is a counter shared across the recursion, capping the depth-first
        // search at 2000 visited views.
        View result = findByEntryName(root, name, new int[]{0});
        if (result != null) {
            Log.d(TAG, "[Find] " + name + " via view tree -> " + describe(result));
            return result;
        }
        result = root.findViewById(fallbackId);
        Log.d(TAG, "[Find] " + name + " fallback -> " + describe(result));
        return result;
    }

    private static View findByEntryName(View view, String name, int[] visited) {
        // Once the count passes 2000, every later call returns null at once, which ends the
        // search.
        if (++visited[0] > 2000) return null;
        if (view.getId() != View.NO_ID) {
            try {
                if (name.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (Resources.NotFoundException ignored) {}
        }
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View result = findByEntryName(group.getChildAt(i), name, visited);
            if (result != null) return result;
        }
        return null;
    }

    private static String resourceName(View view) {
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (Resources.NotFoundException ignored) {
            // Ids without a resource name, including NO_ID, are shown as hex; NO_ID prints as
            // 0xffffffff.
            return "0x" + Integer.toHexString(view.getId());
        }
    }

    private static String describe(View view) {
        return view == null ? "null" : view.getClass().getName() + "[" + resourceName(view) + "]";
    }

    /**
     * Breadth-first dump of at most 100 views, for diagnosing layout mismatches.
     */
    private static void dumpToolbarTree(View root) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        int count = 0;
        while (!queue.isEmpty() && count++ < 100) {
            View view = queue.removeFirst();
            Log.d(TAG, "[ViewTree] " + describe(view) + ", visible=" + view.getVisibility());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) queue.addLast(group.getChildAt(i));
            }
        }
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel rather than truncating.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static void showSettings(Context context) {
        FollowingFilterSettings.show(context);
    }
}

package io.github.jalsario.bilidanmucheck;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Supplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers that wait for the module's background work and find views in the dialogs it shows. */
public final class HostScreens {
    private HostScreens() {
    }

    /** Runs the main looper until the probe gives a value, while the module's worker threads run. */
    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int attempt = 0; attempt < 400; attempt++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    /** The latest shown dialog whose text contains the given words, or null. */
    public static Dialog dialogWith(String words) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && text(dialog.getWindow().getDecorView()).contains(words)
                ? dialog : null;
    }

    public static void dismissAll() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** All the text under a view, one line per TextView. */
    public static String text(View view) {
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView) builder.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    /** The first view under root that shows exactly this text. */
    public static View withText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        return null;
    }
}

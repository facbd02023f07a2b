package io.github.jalsario.bilidanmucheck.settings;

import android.app.AndroidAppHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FollowingFilterConfig {
    public static final String PREFS_NAME = "devuser_following_filter";
    private static final String RULES_KEY = "rules_json";
    private static final String RECOMMEND_KEY = "block_up_recommend";
    private static final String FORWARD_LOTTERY_KEY = "block_forward_lottery";
    private static volatile Context appContext;
    private static volatile Snapshot cached;

    public static final class Rule {
        public final String text; public final boolean regex; public final Pattern compiled;
        /**
         * Null or blank text throws IllegalArgumentException. A bad regex throws
         * PatternSyntaxException, which is a subclass of it.
         */
        public Rule(String text, boolean regex) {
            if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("规则不能为空");
            this.text = text;
            this.regex = regex;
            this.compiled = regex ? Pattern.compile(text) : null;
        }
        /**
         * Regex rules match anywhere via find(). Keyword rules are a case-sensitive substring
         * test.
         */
        public boolean matches(String content) { return regex ? compiled.matcher(content).find() : content.contains(text); }
    }

    public static final class Snapshot {
        public final boolean blockUpRecommend;
        public final boolean blockForwardLottery;
        public final List<Rule> rules;
        private final String encoded;
        private Snapshot(boolean blockUpRecommend, boolean blockForwardLottery, List<Rule> rules, String encoded) {
            this.blockUpRecommend = blockUpRecommend;
            this.blockForwardLottery = blockForwardLottery;
            // Copied into an unmodifiable list, so later changes to the caller's list do not alter
            // the snapshot.
            this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
            this.encoded = encoded;
        }
    }

    public static void init(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /**
     * Falls back to the current application when init was never called. It throws
     * IllegalStateException if neither is available.
     */
    private static SharedPreferences prefs() {
        Context context = appContext;
        if (context == null) {
            context = AndroidAppHelper.currentApplication();
            if (context != null) init(context);
        }
        if (context == null) throw new IllegalStateException("Application context is not available yet");
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Prefs are read on every call, but the cached Snapshot is reused while both flags and the raw
     * rules JSON are unchanged, so patterns are not recompiled each time.
     */
    public static synchronized Snapshot load() {
        SharedPreferences prefs = prefs();
        String encoded = prefs.getString(RULES_KEY, "[]");
        boolean blockRecommend = prefs.getBoolean(RECOMMEND_KEY, false);
        boolean blockForwardLottery = prefs.getBoolean(FORWARD_LOTTERY_KEY, false);
        Snapshot current = cached;
        if (current != null && current.blockUpRecommend == blockRecommend && current.blockForwardLottery == blockForwardLottery && current.encoded.equals(encoded)) return current;
        List<Rule> rules = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(encoded);
            for (int index = 0; index < array.length(); index++) {
                // A bad entry is skipped on its own. JSON that cannot be parsed at all yields an
                // empty rule list, which is still cached under that encoded string.
                try {
                    JSONObject item = array.getJSONObject(index);
                    rules.add(new Rule(item.getString("text"), item.optBoolean("regex", false)));
                } catch (Exception exception) {
                    Log.e("FollowingList", "Ignoring invalid stored rule at index " + index, exception);
                }
            }
        } catch (Exception exception) {
            Log.e("FollowingList", "Unable to read stored rules", exception);
        }
        cached = new Snapshot(blockRecommend, blockForwardLottery, rules, encoded);
        return cached;
    }

    public static synchronized boolean save(boolean blockRecommend, List<Rule> rules) {
        // Keeps the currently stored forward-lottery flag.
        return save(blockRecommend, load().blockForwardLottery, rules);
    }

    public static synchronized boolean save(boolean blockRecommend, boolean blockForwardLottery, List<Rule> rules) {
        try {
            JSONArray array = new JSONArray();
            for (Rule rule : rules) array.put(new JSONObject().put("text", rule.text).put("regex", rule.regex));
            String encoded = array.toString();
            boolean committed = prefs().edit()
                    .putString(RULES_KEY, encoded)
                    .putBoolean(RECOMMEND_KEY, blockRecommend)
                    .putBoolean(FORWARD_LOTTERY_KEY, blockForwardLottery)
                    .commit();
            // Cleared even when commit fails, so the next load rebuilds from whatever is actually
            // stored.
            cached = null;
            if (!committed) Log.e("FollowingList", "Configuration disk write failed");
            return committed;
        } catch (Exception exception) {
            Log.e("FollowingList", "Configuration save failed", exception);
            return false;
        }
    }
    private FollowingFilterConfig() {}
}

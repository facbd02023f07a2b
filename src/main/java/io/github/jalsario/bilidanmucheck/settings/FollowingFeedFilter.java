/*
 * Applies the saved following-filter settings to the host's following feed: before the feed list
 * takes its cards, a card whose text (or forwarded original) any rule matches is left out, and so
 * are UP recommendation cards and forwarded lottery posts when their switches are on. Errors are
 * logged and the host's list is then left as it was.
 */
package io.github.jalsario.bilidanmucheck.settings;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

public final class FollowingFeedFilter {
    private static final String TAG = "FollowingList";
    private static boolean hooked;

    public static synchronized void hook(ClassLoader loader) {
        if (hooked) return;
        try {
            XposedHelpers.findAndHookMethod(
                    "com.bilibili.bplus.following.home.ui.feed.FollowingFeedAdapter", loader,
                    "setCards", List.class, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            try {
                                if (param.args[0] instanceof List) param.args[0] = filter((List<?>) param.args[0]);
                            } catch (Throwable t) {
                                Log.e(TAG, "Feed filter failed", t);
                            }
                        }
                    });
            hooked = true;
        } catch (Throwable t) {
            Log.e(TAG, "Feed filter hook failed", t);
        }
    }

    private static List<Object> filter(List<?> cards) throws Exception {
        FollowingFilterConfig.Snapshot config = FollowingFilterConfig.load();
        List<Object> kept = new ArrayList<>();
        for (Object card : cards) {
            String type = (String) XposedHelpers.getObjectField(card, "type");
            String text = String.valueOf(XposedHelpers.getObjectField(card, "text"));
            Object original = XposedHelpers.getObjectField(card, "original");
            String content = original == null ? text : text + "\n" + original;
            boolean blocked = (config.blockUpRecommend && "up_recommend".equals(type))
                    || (config.blockForwardLottery && original != null && original.toString().contains("抽奖"));
            for (FollowingFilterConfig.Rule rule : config.rules) {
                if (blocked) break;
                blocked = rule.matches(content);
            }
            if (!blocked) kept.add(card);
        }
        return kept;
    }

    private FollowingFeedFilter() {}
}

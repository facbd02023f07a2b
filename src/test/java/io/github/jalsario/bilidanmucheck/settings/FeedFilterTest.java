package io.github.jalsario.bilidanmucheck.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.bilibili.bplus.following.home.ui.feed.FollowingCard;
import com.bilibili.bplus.following.home.ui.feed.FollowingFeedAdapter;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.HostProcess;

@RunWith(RobolectricTestRunner.class)
public class FeedFilterTest {
    private Activity activity;

    @Before
    public void start() throws Throwable {
        activity = HostProcess.start(RuntimeEnvironment.getApplication());
        FollowingFilterConfig.init(activity);
    }

    @Test
    public void savedSettingsLeaveMatchingCardsOut() {
        FollowingFilterConfig.save(true, true, Arrays.asList(
                new FollowingFilterConfig.Rule("广告", false),
                new FollowingFilterConfig.Rule("(?i)giveaway", true)));
        FollowingCard plain = new FollowingCard(FollowingCard.TYPE_POST, "今天的视频", null);
        FollowingFeedAdapter feed = new FollowingFeedAdapter();
        feed.setCards(Arrays.asList(plain,
                new FollowingCard(FollowingCard.TYPE_POST, "恰饭广告", null),
                new FollowingCard(FollowingCard.TYPE_FORWARD, "转发", "big GiveAway now"),
                new FollowingCard(FollowingCard.TYPE_UP_RECOMMEND, "推荐一位 UP", null),
                new FollowingCard(FollowingCard.TYPE_FORWARD, "冲", "抽奖送耳机")));
        assertEquals(Arrays.asList(plain), feed.shown());
    }

    @Test
    public void rulesMatchAsStatedAndBadStoredRulesAreSkipped() {
        assertTrue(new FollowingFilterConfig.Rule("a\\d", true).matches("xx a1 yy"));
        assertTrue(new FollowingFilterConfig.Rule("Ad", false).matches("an Ad here"));
        assertFalse(new FollowingFilterConfig.Rule("Ad", false).matches("an ad here"));

        activity.getSharedPreferences(FollowingFilterConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("rules_json", "[{\"text\":\"(\",\"regex\":true},{\"text\":\"广告\"}]").commit();
        FollowingFeedAdapter feed = new FollowingFeedAdapter();
        FollowingCard kept = new FollowingCard(FollowingCard.TYPE_UP_RECOMMEND, "(推荐)", null);
        feed.setCards(Arrays.asList(kept, new FollowingCard(FollowingCard.TYPE_POST, "广告", null)));
        List<FollowingCard> shown = feed.shown();
        assertEquals(Arrays.asList(kept), shown);
    }
}

/* Stand-in for the host's following feed list: the cards it is handed are the cards it shows. */
package com.bilibili.bplus.following.home.ui.feed;

import java.util.ArrayList;
import java.util.List;

public class FollowingFeedAdapter {
    private final List<FollowingCard> shown = new ArrayList<>();

    public void setCards(List<FollowingCard> cards) {
        shown.clear();
        shown.addAll(cards);
    }

    public List<FollowingCard> shown() {
        return new ArrayList<>(shown);
    }
}

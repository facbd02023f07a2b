/* Stand-in for one card of the host's following feed: its text, type and any forwarded original. */
package com.bilibili.bplus.following.home.ui.feed;

public final class FollowingCard {
    public static final String TYPE_POST = "post";
    public static final String TYPE_UP_RECOMMEND = "up_recommend";
    public static final String TYPE_FORWARD = "forward";

    public final String type;
    public final String text;
    /** The forwarded post's text, or null when the card is no forward. */
    public final String original;

    public FollowingCard(String type, String text, String original) {
        this.type = type;
        this.text = text;
        this.original = original;
    }

    @Override
    public String toString() {
        return type + ": " + text + (original == null ? "" : " // " + original);
    }
}

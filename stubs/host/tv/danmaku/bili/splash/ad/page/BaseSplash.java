/* Stand-in for the host's splash page: the ready callback and the skip method DexKitHelper names. */
package tv.danmaku.bili.splash.ad.page;

public class BaseSplash {
    public boolean skipped;

    /** The host calls this once the splash content is ready to show. */
    public void onSplashReady(boolean ready) {
    }

    public void skipSplash() {
        skipped = true;
    }
}

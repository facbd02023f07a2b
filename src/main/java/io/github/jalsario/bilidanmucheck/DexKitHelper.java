/*
 * Names of the host's obfuscated classes and methods that the hooks need. DexKit, which searches
 * the host's dex for them, is served by no registry, so the names are resolved here in their
 * plainest form: the ones the supported host build uses. One helper is created per host load.
 */
package io.github.jalsario.bilidanmucheck;

public final class DexKitHelper {
    public final String BASE_SPLASH_CLASS_NAME = "tv.danmaku.bili.splash.ad.page.BaseSplash";
    public final String SPLASH_READY_METHOD_NAME = "onSplashReady";
    public final String SPLASH_SKIP_METHOD_NAME = "skipSplash";
    public final String PROGRESS_UI_STATE_CLASS_NAME =
            "com.bilibili.ship.theseus2.united.player.overlay.PlayerProgressUiState";
    public final String PROGRESS_MARKER_UI_CLASS_NAME =
            "com.bilibili.ship.theseus2.united.player.overlay.PlayerProgressMarkerUi";
    public final String PROGRESS_DRAW_CLASS_NAME =
            "com.bilibili.ship.theseus2.united.player.overlay.PlayerProgressMarkersDraw";
    public final String PROGRESS_VIEW_CLASS_NAME = "tv.danmaku.biliplayerv2.widget.PlayerSeekBar";
    public final String PROGRESS_POINT_CLASS_NAME = "tv.danmaku.biliplayerv2.widget.ProgressPoint";
}

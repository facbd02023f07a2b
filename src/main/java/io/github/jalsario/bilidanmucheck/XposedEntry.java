/*
 * The module's entry, named in assets/xposed_init. For the supported host packages it installs
 * every hook once the host's class loader is known; other packages are left alone.
 */
package io.github.jalsario.bilidanmucheck;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.jalsario.bilidanmucheck.chronos.ChronosEngineHook;
import io.github.jalsario.bilidanmucheck.settings.FollowingFeedFilter;
import io.github.jalsario.bilidanmucheck.settings.FollowingTopLeftButton;

import java.util.Arrays;
import java.util.List;

public final class XposedEntry implements IXposedHookLoadPackage {
    private static final List<String> HOSTS =
            Arrays.asList("tv.danmaku.bili", "tv.danmaku.bili.hd", "com.bilibili.app.in");

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!HOSTS.contains(lpparam.packageName)) return;
        ClassLoader loader = lpparam.classLoader;
        DexKitHelper dexKitHelper = new DexKitHelper();
        BiliSplashSniper.hook(loader, dexKitHelper);
        FollowingTopLeftButton.hook(loader);
        ChronosEngineHook.install(loader, dexKitHelper);
        FollowingFeedFilter.hook(loader);
    }
}

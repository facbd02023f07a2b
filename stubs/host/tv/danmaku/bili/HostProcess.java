/*
 * Stand-in for the host app's process as LSPosed starts it under Robolectric: registers the module
 * package, loads the class named in the module's assets/xposed_init as the framework does, and
 * hands it the host's LoadPackageParam. The open methods drive the host's own screens.
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bilibili.bplus.following.home.ui.exhibition.ExhibitionFragment;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class HostProcess {
    public static final String PACKAGE = "tv.danmaku.bili";
    public static final String MODULE = "io.github.jalsario.bilidanmucheck";

    private HostProcess() {
    }

    /** Starts the host with the module loaded, and returns its resumed main activity. */
    public static Activity start(Context application) throws Throwable {
        PackageInfo module = new PackageInfo();
        module.packageName = MODULE;
        module.applicationInfo = new ApplicationInfo();
        module.applicationInfo.packageName = MODULE;
        module.applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        Shadows.shadowOf(application.getPackageManager()).installPackage(module);

        ClassLoader moduleLoader = HostProcess.class.getClassLoader();
        String entry;
        try (InputStream input = moduleLoader.getResourceAsStream("assets/xposed_init")) {
            entry = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = PACKAGE;
        param.processName = PACKAGE;
        param.classLoader = HostProcess.class.getClassLoader();
        param.appInfo = application.getApplicationInfo();
        param.isFirstApplication = true;
        ((IXposedHookLoadPackage) Class.forName(entry, true, moduleLoader).getDeclaredConstructor().newInstance())
                .handleLoadPackage(param);
        return Robolectric.buildActivity(MainActivityV2.class).setup().get();
    }

    /** Creates the following page inside the activity, as the host's fragment manager does. */
    public static ExhibitionFragment openFollowing(Activity activity) {
        ExhibitionFragment fragment = new ExhibitionFragment();
        ViewGroup content = activity.findViewById(android.R.id.content);
        fragment.performCreateView(LayoutInflater.from(activity), content, null);
        content.addView(fragment.getView());
        return fragment;
    }
}

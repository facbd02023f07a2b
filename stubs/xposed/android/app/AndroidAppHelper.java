/* Stand-in for the Xposed framework's AndroidAppHelper: the application of this process. */
package android.app;

public final class AndroidAppHelper {
    private AndroidAppHelper() {
    }

    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }
}

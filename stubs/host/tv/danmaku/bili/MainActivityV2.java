/* Stand-in for the host's main activity, which hosts the following page. */
package tv.danmaku.bili;

import android.app.Activity;

public class MainActivityV2 extends Activity {
}

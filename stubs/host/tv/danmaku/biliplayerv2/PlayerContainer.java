/* Stand-in for the host's player container: the player's context. */
package tv.danmaku.biliplayerv2;

import android.content.Context;

public class PlayerContainer {
    private final Context context;

    public PlayerContainer(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

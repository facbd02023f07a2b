/* Stand-in for the host's interact layer, bound to each player container when a video opens. */
package tv.danmaku.biliplayerv2.service.interact.biz;

import tv.danmaku.biliplayerv2.PlayerContainer;

public class InteractLayerService {
    private PlayerContainer container;

    public void bindPlayerContainer(PlayerContainer container) {
        this.container = container;
    }
}

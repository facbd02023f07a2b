/* Stand-in for the host's seek-bar point manager: the bar's maximum and the points drawn on it. */
package tv.danmaku.biliplayerv2.widget;

import java.util.ArrayList;
import java.util.List;

public final class ProgressPointManager {
    private final ArrayList<ProgressPoint> points = new ArrayList<>();
    private int maximum;

    public void setPoints(int maximum, List<ProgressPoint> points) {
        this.maximum = maximum;
        this.points.clear();
        this.points.addAll(points);
    }

    public List<ProgressPoint> points() {
        return new ArrayList<>(points);
    }

    public int maximum() {
        return maximum;
    }
}

/* Stand-in for the host's seek-bar point: a position on the bar, drawn in its colour and radius. */
package tv.danmaku.biliplayerv2.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProgressPoint {
    public final int position;
    public final int type;
    public final boolean highlight;
    public final Integer color;
    public final Float radius;
    public final Function1<ProgressPoint, Unit> onClick;

    public ProgressPoint(int position, int type, boolean highlight, Integer color, Float radius,
            Function1<ProgressPoint, Unit> onClick) {
        this.position = position;
        this.type = type;
        this.highlight = highlight;
        this.color = color;
        this.radius = radius;
        this.onClick = onClick;
    }

    @Override
    public String toString() {
        return "ProgressPoint(position=" + position + ", color=#" + Integer.toHexString(color == null ? 0 : color) + ")";
    }
}

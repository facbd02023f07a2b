/*
 * Stand-in for the host's legacy player seek bar: a framework SeekBar whose point manager holds
 * the host's own points (chapters, highlights), handed to it with the video's duration.
 */
package tv.danmaku.biliplayerv2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SeekBar;

import java.util.List;

public class PlayerSeekBar extends SeekBar {
    private final ProgressPointManager pointManager = new ProgressPointManager();
    private final Paint paint = new Paint();

    public PlayerSeekBar(Context context) {
        super(context);
    }

    public ProgressPointManager getPointManager() {
        return pointManager;
    }

    /** Called by the player when a video starts: the duration in ms and the host's own points. */
    public void bindVideo(int durationMs, List<ProgressPoint> own) {
        setMax(durationMs);
        pointManager.setPoints(durationMs, own);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int maximum = pointManager.maximum();
        if (maximum <= 0) return;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (ProgressPoint point : pointManager.points()) {
            paint.setColor(point.color == null ? 0xFFFFFFFF : point.color);
            canvas.drawCircle(getPaddingLeft() + width * point.position / maximum, getHeight() / 2f,
                    point.radius == null ? 4f : point.radius, paint);
        }
    }
}

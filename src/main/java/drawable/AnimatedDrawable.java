package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Fills its bounds from the left in proportion to its level, and animates the level from 0 to
 * 10000 over a fixed number of frames.
 */
public final class AnimatedDrawable extends Drawable {
    private static final long FRAME_DELAY = 16L;

    private final Paint paint = new Paint();
    private final DispatchTask nextFrame = new DispatchTask(0, this);
    private final int frameCount;
    private int frame;

    public AnimatedDrawable(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * With running true, advances the animation one frame and, while frames remain, schedules the
     * next one through DispatchTask(0, this). With false, cancels the scheduled frame.
     */
    public void animate(boolean running) {
        if (!running) {
            unscheduleSelf(nextFrame);
            return;
        }
        if (frame < frameCount) {
            frame++;
            setLevel(10000 * frame / frameCount);
            if (frame < frameCount) {
                scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DELAY);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float right = bounds.left + bounds.width() * getLevel() / 10000.0F;
        canvas.drawRect(bounds.left, bounds.top, right, bounds.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

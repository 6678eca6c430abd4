package autoscroll;

import android.view.View;
import android.widget.AbsListView;

/**
 * Scrolls a list on its own while animating is set. Each frame DispatchTask(3, this) moves
 * listTarget at the speed the scroller ramp gives and posts itself again on target.
 */
public final class AutoScroller {
    private static final int RAMP_UP_DURATION = 500;
    private static final int RAMP_DOWN_DURATION = 500;

    public final ScrollRamp scroller = new ScrollRamp(RAMP_UP_DURATION, RAMP_DOWN_DURATION);
    // Gets the cancel event and the frame posts.
    public final View target;
    public final AbsListView listTarget;
    public boolean animating;
    // Set on start: the next frame restarts the ramp, and the first scrolling frame cancels the
    // touch sequence target is tracking.
    public boolean needsReset;
    public boolean needsCancel;

    public AutoScroller(View target, AbsListView listTarget) {
        this.target = target;
        this.listTarget = listTarget;
    }

    /** Whether the list can still scroll the way the ramp's targetVelocityY points. */
    public boolean shouldAnimate() {
        float velocity = scroller.targetVelocityY;
        return velocity != 0.0F && listTarget.canScrollList(velocity > 0.0F ? 1 : -1);
    }
}

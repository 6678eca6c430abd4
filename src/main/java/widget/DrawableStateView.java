package widget;

import android.content.Context;
import android.view.View;

import drawable.DispatchTask;

import viewcompat.ViewPoster;

/**
 * A view that applies drawable state changes once a frame: the first change posts
 * DispatchTask(1, this), and later changes before it runs are folded into it.
 */
public class DrawableStateView extends View {
    /** The posted update, or null while none is queued. */
    public Runnable pendingStateUpdate;

    public DrawableStateView(Context context) {
        super(context);
    }

    @Override
    public void refreshDrawableState() {
        if (pendingStateUpdate == null) {
            pendingStateUpdate = new DispatchTask(1, this);
            ViewPoster.postOnAnimation(this, pendingStateUpdate);
        }
        // Marks the drawable state stale; drawableStateChanged leaves it to the queued update.
        super.refreshDrawableState();
    }

    /** Applies the current drawable state, unless an update is queued to do it. */
    @Override
    public void drawableStateChanged() {
        if (pendingStateUpdate == null) {
            super.drawableStateChanged();
        }
    }
}

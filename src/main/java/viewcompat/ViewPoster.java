package viewcompat;

import android.view.View;

/**
 * Posts work on a view's frames.
 */
public final class ViewPoster {
    /** Runs action on the next animation frame of view. */
    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}

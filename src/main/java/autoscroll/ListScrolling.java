package autoscroll;

import android.widget.AbsListView;

/**
 * Scrolls lists without touch input.
 */
public final class ListScrolling {
    /** Scrolls list by y pixels; a positive y moves the content up, as scrolling down does. */
    public static void scrollListBy(AbsListView list, int y) {
        list.scrollListBy(y);
    }
}

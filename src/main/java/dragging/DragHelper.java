package dragging;

import android.view.View;

/**
 * Keeps the drag state of one view (0 idle, 2 settling) and, while settling, moves the view
 * toward a final top a fixed step at a time.
 */
public final class DragHelper {
    // Pixels the view moves on each settling step.
    private static final int STEP = 16;

    private final View view;
    private int dragState;
    private int finalTop;

    public DragHelper(View view) {
        this.view = view;
    }

    /** Starts settling the view toward finalTop. */
    public void settleViewAt(int finalTop) {
        this.finalTop = finalTop;
        setDragState(2);
    }

    public void setDragState(int state) {
        dragState = state;
    }

    /**
     * Moves the view one step toward the final top and returns whether it is still settling.
     * Reaching the final top makes the helper idle.
     */
    public boolean continueSettling() {
        if (dragState == 2) {
            int distance = finalTop - view.getTop();
            view.offsetTopAndBottom(Math.max(-STEP, Math.min(STEP, distance)));
            if (view.getTop() == finalTop) {
                setDragState(0);
            }
        }
        return dragState == 2;
    }
}

package bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import drawable.DispatchTask;

import viewcompat.ViewPoster;

/**
 * Settles a bottom sheet one frame at a time: DispatchTask(6, this) runs each frame until the
 * behavior's drag helper stops, then commits targetState.
 */
public final class SettlingTracker {
    public final BottomSheetBehavior behavior;
    public int targetState;
    // Whether the next frame's task is already posted.
    public boolean runnablePosted;
    private final View sheet;
    private final DispatchTask nextFrame = new DispatchTask(6, this);

    public SettlingTracker(BottomSheetBehavior behavior, View sheet) {
        this.behavior = behavior;
        this.sheet = sheet;
    }

    /** Keeps targetState and posts the next frame's task unless it is already posted. */
    public void continueSettlingToState(int targetState) {
        this.targetState = targetState;
        if (!runnablePosted) {
            ViewPoster.postOnAnimation(sheet, nextFrame);
            runnablePosted = true;
        }
    }
}

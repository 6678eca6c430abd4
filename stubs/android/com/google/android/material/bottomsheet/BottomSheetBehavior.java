// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior: a plain class holding
// only the members this project's code uses.
package com.google.android.material.bottomsheet;

import dragging.DragHelper;

public class BottomSheetBehavior {
    /** Moves the sheet while it settles, or null while the sheet has no view. */
    public DragHelper viewDragHelper;
    /** The sheet's state; 2 is settling. */
    public int state;

    public void setStateInternal(int state) {
        this.state = state;
    }
}

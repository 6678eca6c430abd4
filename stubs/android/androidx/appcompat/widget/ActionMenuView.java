// Stand-in for androidx.appcompat.widget.ActionMenuView: a plain class holding only the members
// this project's code uses.
package androidx.appcompat.widget;

import widget.OverflowPresenter;

public class ActionMenuView {
    /** Shows and closes the overflow menu, or null while none is set. */
    public OverflowPresenter mPresenter;
}

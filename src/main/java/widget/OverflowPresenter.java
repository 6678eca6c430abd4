package widget;

import android.widget.PopupWindow;

/**
 * Presents a toolbar's overflow menu in the popup window it holds.
 */
public final class OverflowPresenter {
    private final PopupWindow popup;

    public OverflowPresenter(PopupWindow popup) {
        this.popup = popup;
    }

    /** Closes the overflow menu if it is showing. */
    public void dismissOverflowMenu() {
        popup.dismiss();
    }
}

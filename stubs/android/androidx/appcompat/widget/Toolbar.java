// Stand-in for androidx.appcompat.widget.Toolbar: a plain class holding only the members this
// project's code uses.
package androidx.appcompat.widget;

public class Toolbar {
    /** The view holding the menu items, or null while the toolbar has no menu. */
    public ActionMenuView mMenuView;
}

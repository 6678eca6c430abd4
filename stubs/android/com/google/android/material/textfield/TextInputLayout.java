// Stand-in for com.google.android.material.textfield.TextInputLayout: a plain class holding only
// the members this project's code uses.
package com.google.android.material.textfield;

import android.view.View;

public class TextInputLayout {
    public final EndLayout endLayout = new EndLayout();

    /** The part at the end of the field. */
    public static class EndLayout {
        /** The end icon, for example a clear-text or password-toggle button. */
        public View endIconView;
    }
}

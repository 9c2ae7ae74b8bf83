/*
 * Shows the soft keyboard for a given view, or hides it for an activity's focused view, both
 * through InputMethodManager.
 */
package ata.helpfish.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers for the Helpfish screens.
 */
class Utils {

    private Utils() {
    }

    static void showKeyboardTo(View view) {
        // The view must hold focus first, or showSoftInput has no focused view to attach the
        // keyboard to.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a weak request that the system may ignore.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Does nothing when no activity or no view has the focus.
     */
    static void hideKeyboard(Activity activity) {
        View view = activity != null ? activity.getCurrentFocus() : null;
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

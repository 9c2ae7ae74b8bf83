/*
 * Base for title-less dialogs. It keeps the application instance and the host activity's fragment
 * manager in static fields shared by every subclass. Cancel and dismiss events are forwarded to
 * registered listeners before the superclass handles them. Keyboard helpers do nothing when the
 * activity or view is gone.
 */
package ata.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ata.crayfish.CrayfishApplication;

import java.util.ArrayList;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Static, so each new instance overwrites it for all dialogs.
     */
    protected static CrayfishApplication core;

    /**
     * Set on attach; the most recently attached dialog's activity wins for every instance.
     */
    protected static FragmentManager fm;
    /**
     * Listeners run in registration order and are never removed.
     */
    private ArrayList<DismissListener> dismissListeners = new ArrayList<DismissListener>();

    public BaseDialogFragment() {
        super();
        core = CrayfishApplication.sharedApplication;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    protected void setCanceledOnTouchOutside(boolean val) {
        // The dialog must already exist; before it is created getDialog() returns null.
        getDialog().setCanceledOnTouchOutside(val);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fm = getActivity().getSupportFragmentManager();
    }

    public void onCancel(DialogInterface dialog) {
        // Listeners are told before the superclass handles the cancel; a cancel is normally
        // followed by a dismiss, so they usually get onCancel then onDismiss.
        for (DismissListener dl : dismissListeners) dl.onCancel();
        super.onCancel(dialog);
    }

    public void onDismiss(DialogInterface dialog) {
        for (DismissListener dl : dismissListeners) dl.onDismiss();
        super.onDismiss(dialog);
    }

    public void addDismissListener(DismissListener listener) {
        dismissListeners.add(listener);
    }

    /**
     * Any null activity, service or view is swallowed as a NullPointerException, so calling this
     * after detach is a no-op.
     */
    protected void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // Ignore
        }
    }

    protected void showKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(this.getView().findFocus(), 0);
        } catch (NullPointerException exception) {
            // thrown when getView() or getActivity() return null
        }

    }

    /**
     * Both callbacks are abstract, so every listener must implement both even if it needs only
     * one.
     */
    public abstract static class DismissListener {
        public abstract void onCancel();

        public abstract void onDismiss();
    }
}

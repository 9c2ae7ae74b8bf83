/*
 * Finds the text of the first visible view with an id by a depth-first walk of the activity's own
 * window. Unlike `Shown`, it never looks into dialogs.
 */
package ata.crayfish.casino;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What the slots job tests read off the screen: the text of the first shown view of an id.
 */
final class SlotsScreen {

    private SlotsScreen() {}

    static String text(Activity activity, int id) {
        TextView view = find(activity.getWindow().getDecorView(), id);
        return view == null ? null : view.getText().toString();
    }

    private static TextView find(View view, int id) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            // The cast throws if the id belongs to a view that is not a TextView.
            return (TextView) view;
        }
        // The `instanceof` test in the loop condition ends the loop at once for views that have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

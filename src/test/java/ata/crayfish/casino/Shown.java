/*
 * Reads the UI the way the user sees it in a job test. `screen` picks the root view, and `find`
 * walks that tree depth-first for a visible view with the id. `text` and `toast` turn what was
 * found into strings. `settle` advances the main looper and real time together so work in flight
 * can land.
 */
package ata.crayfish.casino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the user sees in a job test: the showing dialog, else the activity on top.
 */
final class Shown {

    private Shown() {}

    static View screen(Activity top) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the most recently shown dialog that is still
        // showing wins. The `isShowing` check skips dialogs in the list that have since been
        // closed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        return top.getWindow().getDecorView();
    }

    /** The first shown view of that id on the screen. */
    static <T extends View> T view(Activity top, int id) {
        return find(screen(top), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, int id) {
        // A view that is not visible hides its whole subtree, so nothing beneath it is returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            // Unchecked cast: a caller that assigns the result to the wrong view type gets a
            // ClassCastException at that assignment.
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity top, int id) {
        TextView view = view(top, id);
        return view == null ? null : view.getText().toString();
    }

    /** Lets the app run for a while, as the start does between inputs: the looper and the calls in flight. */
    static void settle(int seconds) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and sleeps 50 ms of real time for
        // other threads. For example, `settle(2)` runs 20 rounds: 2 s of looper time and about 1 s
        // of wall time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Returns the text of the latest toast shown, or null if none has been shown since the last
     * `ShadowToast.reset`.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

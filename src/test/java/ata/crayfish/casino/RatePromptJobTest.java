/*
 * Checks the rate prompt, which appears when the stored significant-event count reaches its
 * threshold: the test stores 49 events, and opening the profile adds the 50th. Feedback leads to
 * the help screen, and the prompt does not return on the next opening of the profile. Rate on a
 * device where nothing handles the store link closes the prompt, and the profile stays on screen.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;

import ata.crayfish.casino.dialogs.RateDialog;
import ata.crayfish.casino.fragments.FeedbackFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.ProfileFragment;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate prompt: after enough significant events (here opening the profile) it
 * asks the player to rate the game; "Send Feedback" opens the help screen and puts the next prompt
 * off.
 */
public class RatePromptJobTest extends InLobby {

    @Test
    public void promptAfterEnoughEventsLeadsToFeedback() throws Exception {
        promptOnOpeningTheProfile();

        start.input("tap:btn_feedback");
        // showing() returns null when no dialog is up, so instanceof is false both when the prompt
        // closed and when nothing shows.
        assertFalse(showing() instanceof RateDialog);
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof FeedbackFragment);
        // The help screen shows its message text.
        assertEquals(View.VISIBLE, main().findViewById(R.id.text_message).getVisibility());

        start.input("back"); // to the empty ticket list
        start.input("back"); // to the profile
        start.input("back");
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof LobbyFragment);
        start.input("tap:profile_bar");
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof ProfileFragment);
        // Opening the profile again is one more significant event, yet no prompt appears, because
        // feedback put the next one off.
        assertFalse(showing() instanceof RateDialog);
    }

    @Test
    public void rateOnADeviceWithoutAnAppStoreClosesThePrompt() throws Exception {
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, as on a device without an app store.
        shadowOf(main().getApplication()).checkActivities(true); // nothing opens a market: link
        promptOnOpeningTheProfile();

        start.input("tap:btn_rate");
        assertFalse(showing() instanceof RateDialog);
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof ProfileFragment);
    }

    /** An earlier session counted 49 significant events; opening the profile makes the 50th. */
    private void promptOnOpeningTheProfile() throws Exception {
        // commit() writes synchronously, so the count is stored before the tap reads it.
        PreferenceManager.getDefaultSharedPreferences(main()).edit()
                .putLong("appirater_significant_event_count", 49).commit();
        start.input("tap:profile_bar");
        assertTrue(showing() instanceof RateDialog);
    }

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog gives null.
     */
    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}

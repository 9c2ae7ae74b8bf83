/*
 * Builds a Robolectric activity so the prompt dialog has a window, then uses the latest dialog
 * Robolectric recorded as the prompt. It checks the rate button's market link and the rated flag
 * that keeps later events from prompting again.
 */
package ata.crayfish.casino.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import ata.core.TestApplication;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate prompt's rules: it comes at the fiftieth significant event, and once the player has
 * gone to rate the game it never comes again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AppiraterTest {

	@Test
	public void promptAtTheFiftiethEventAndNeverAgainAfterRating() {
		// setup() takes the activity through create, start and resume, so a dialog shown from it
		// can really be showing.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 0; i < 49; i++) {
			Appirater.significantEvent(activity);
		}
		assertFalse(showing());
		Appirater.significantEvent(activity);
		assertTrue(showing());

		ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
		assertEquals("market://details?id=" + activity.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(Appirater.hasRated(activity));
		// Clearing the latest-dialog record means showing() afterwards sees only a dialog opened
		// by the next event, not the prompt that already appeared.
		ShadowDialog.reset();
		Appirater.significantEvent(activity);
		assertFalse(showing());
	}

	private static boolean showing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null while no dialog has been recorded in this test; a dismissed dialog is still the
		// latest one but no longer counts as showing.
		return dialog != null && dialog.isShowing();
	}
}

/*
 * Checks that DiamondProgressBar, while stepping its diamond image's drawable level toward one
 * progress, ends at a lower progress set partway through the climb. The main looper is advanced by
 * hand, so the timing of each step is under the test's control.
 */
package ata.crayfish.casino.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import ata.core.TestApplication;

import itembox.crayfish.x.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The machine's Pandora bar: it climbs step by step to a new progress and ends at the latest one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DiamondProgressBarTest {

	@Test
	public void aLowerProgressDuringAClimbIsWhereTheBarEnds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DiamondProgressBar bar = new DiamondProgressBar(activity, null);
		activity.setContentView(bar);
		// With 100 needed, a progress of 80 maps to level 8000 and 5 maps to 500.
		bar.setPandoraProgressNeeded(100);

		bar.setPandoraProgress(80L, false); // climbs toward 8000, 100 every 10 ms
		// After 100 ms the climb toward 8000 has run only part of the way when the lower value
		// arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		bar.setPandoraProgress(5L, false);
		// Two seconds is well past the time any remaining steps need, so the level read next is
		// the final one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// Expected 500, not 8000: the progress set last wins, even though it is lower than the
		// target the bar was climbing toward.
		assertEquals(500, ((ImageView) bar.findViewById(R.id.iv_diamond_progress)).getDrawable().getLevel());
	}
}

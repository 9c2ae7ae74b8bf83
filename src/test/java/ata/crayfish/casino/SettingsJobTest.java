/*
 * Drives the settings panel from the lobby through the shared start harness, then checks three
 * effects of the two mute switches: the stored preferences, a push message that posts nothing, and
 * the fader levels on the next start. The steps depend on each other in order. The switches must
 * be tapped before the push arrives. The browser must be registered before the promo icon is
 * clicked. The media manager must be replaced after `newProcess` and before `launch`, so it
 * records the levels the start sets.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import ata.apekit.media.MediaManager;
import ata.crayfish.casino.fragments.SettingsFragment;
import ata.crayfish.casino.notifications.FirebaseMessagingReceiver;

import itembox.crayfish.x.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The settings screen from the lobby: music and notices switched off stay off, muted notices show
 * no push message, "More games" lists the server's cross promos, whose link opens in the browser,
 * and the next start keeps the music muted.
 */
public class SettingsJobTest extends InLobby {

    @Test
    public void switchesStayAndCrossPromoOpensTheGameLink() throws Exception {
        // Opens the settings panel and taps each switch once. The asserts below take both switches
        // to start unmuted, so one tap mutes each.
        start.input("tap:btn_left_general");
        start.input("tap:tb_music");
        start.input("tap:tb_notices");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main());
        // The default of false makes a missing key fail the assertion instead of passing it.
        assertTrue(prefs.getBoolean("music_mute", false));
        assertTrue(prefs.getBoolean("notices_mute", false));

        // Builds the receiver through Robolectric's service lifecycle and hands it a message
        // intent directly, with no real delivery involved.
        Robolectric.buildService(FirebaseMessagingReceiver.class).create().get().handleIntent(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Come back and spin!"));
        // Asks the shadow notification manager for notification 31. Null means no notification
        // with that id was posted while notices are muted.
        assertNull(shadowOf(main().getSystemService(NotificationManager.class)).getNotification(31));

        // Closing and reopening the panel makes the switches show their stored state. Music reads
        // unchecked, and sound, never tapped, still reads checked.
        start.input("back");
        start.input("tap:btn_left_general");
        assertFalse(((ToggleButton) main().findViewById(R.id.tb_music)).isChecked());
        assertTrue(((ToggleButton) main().findViewById(R.id.tb_sound)).isChecked());

        start.input("tap:btn_cross_promo");
        assertEquals("More Games", ((TextView) main().findViewById(R.id.title)).getText().toString());
        // a browser is there to open the link
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Registers an activity with an ACTION_VIEW filter for https links in the shadow package
        // manager, so the promo link resolves to something the app can start.
        shadowOf(main().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main().getPackageManager()).addIntentFilterForActivity(browser, web);
        main().findViewById(R.id.state_icon).performClick();
        Intent opened = null;
        // Polls up to 100 times at 50 ms each, about 5 s in all. The sleep lets background work
        // finish, and the idle runs what that work posted to the main looper. The loop stops at
        // the first started activity. If none starts, `opened` stays null and the assertion below
        // throws.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(main().getApplication()).getNextStartedActivity();
        }
        assertEquals(Uri.parse("https://www.apps.example/games/1"), opened.getData());

        // the user leaves the app; in its next process, the faders the sound engine is handed
        start.close();
        start.newProcess();
        Map<String, Float> faders = new HashMap<>();
        CasinoApplication app = CasinoApplication.sharedApplication;
        // Wraps the sound engine so that each VCA fader level set during start-up is recorded by
        // path. The level is still passed on to the real engine.
        app.mediaManager = new MediaManager(app, app.assetManager) {
            @Override
            public void setVcaFaderLevel(String path, float volume) {
                faders.put(path, volume);
                super.setVcaFaderLevel(path, volume);
            }
        };
        app.mediaManager.loadInitialBanks();
        start.launch();
        // A music fader at exactly 0 shows the stored mute survived the restart. The SFX fader at
        // 1 shows sound was left on. If no level was set for a path, `get` returns null and
        // unboxing it throws.
        assertEquals(0f, faders.get(SettingsFragment.VCA_MUSIC), 0f);
        assertEquals(1f, faders.get(SettingsFragment.VCA_SFX), 0f);
    }
}

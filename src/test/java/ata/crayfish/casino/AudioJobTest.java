/*
 * Checks which music event is playing across lobby, daily wheel and lobby again. It asks
 * MediaManager, through reflection on its private methods, for the handle of each event's default
 * instance. A nonzero handle counts as playing. After a second start, the wheel screen must play
 * the bonus music with the game music stopped. Tapping the left button after the start's dialogs
 * are dismissed must switch back.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import ata.apekit.media.MediaManager;
import ata.crayfish.casino.fragments.WheelFragment;
import ata.stub.Start;

import itembox.crayfish.x.R;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The music through MediaManager: the lobby plays the game music, the daily bonus wheel of the
 * next start changes it to the bonus music, and leaving the wheel changes it back. What plays is
 * read from MediaManager's own event instances, which the sound engine hands it.
 */
public class AudioJobTest extends InLobby {

    @Test
    public void musicChangesBetweenLobbyAndBonus() throws Exception {
        assertPlaying("SlotsMusic", "BonusMusic");

        leaveAndStartAgain();
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof WheelFragment);
        assertPlaying("BonusMusic", "SlotsMusic");

        // At most five back presses, stopping as soon as no dialog is showing.
        for (int i = 0; i < 5 && Start.dialog() != null; i++) {
            start.input("back");
        }
        start.input("tap:btn_left_general");
        assertPlaying("SlotsMusic", "BonusMusic");
    }

    private void assertPlaying(String playing, String stopped) throws Exception {
        assertTrue(playing + " plays", instance(playing) != 0);
        assertEquals(stopped + " is stopped", 0, instance(stopped));
    }

    /** MediaManager's handle of the event's default instance, 0 when none plays. */
    private static long instance(String event) throws Exception {
        MediaManager media = CasinoApplication.sharedApplication.mediaManager;
        // The private methods are looked up by name and parameter types. A change to any of them
        // fails here with NoSuchMethodException.
        Method path = MediaManager.class.getDeclaredMethod("getEventPath", String.class);
        Method guid = MediaManager.class.getDeclaredMethod("cLookupGuid", String.class);
        Method pointer = MediaManager.class.getDeclaredMethod("getEventInstancePointer", String.class, int.class);
        path.setAccessible(true);
        guid.setAccessible(true);
        pointer.setAccessible(true);
        // The lookup chain: event name to event path to GUID, then the instance handle for the
        // default identifier. The result is unboxed from Long.
        return (Long) pointer.invoke(media, guid.invoke(media, path.invoke(media, event)), MediaManager.DEFAULT_EVENT_INSTANCE_IDENTIFIER);
    }
}

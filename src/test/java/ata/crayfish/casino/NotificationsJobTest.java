/*
 * Opens the notice list, then has OtherPlayer Lucy follow the guest and send a private message
 * over the API, and waits for the app's poll to bring both: the follow appears as a list entry and
 * the message as a banner. It then reopens the menu to check that the badge shows the notice, and
 * that opening the list clears the badge and lowers the nav bar's total by one. Its static helpers
 * shown and waitFor serve the other job tests too: shown finds the visible view of an id, and
 * waitFor runs the main looper until a condition holds.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import itembox.crayfish.x.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The notice list: opened from the menu, it takes in a notice the poll brings while it is open
 * (another player asking to be friends), and the menu's badge counts the notice until the list is
 * opened again, when the nav bar's total badge drops by it; the same poll's banner of a private
 * message shows on the nav bar.
 */
public class NotificationsJobTest extends InLobby {

    @Test
    public void aNewFollowerShowsInTheOpenNoticeListAndOnTheMenuBadge() throws Exception {
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_notification");
        ListView notices = main().findViewById(R.id.lv_notifications);
        // The list starts empty, so the single entry later on must be Lucy's.
        assertEquals(0, notices.getAdapter().getCount());

        OtherPlayer lucy = new OtherPlayer("Lucy");
        // The guest's user id, taken from the app, is the target of both API calls.
        String bobby = String.valueOf(CasinoApplication.sharedApplication.currentUser.userId);
        lucy.call("relationship/add_relationship", "follower_id", String.valueOf(lucy.userId), "followed_id", bobby);
        lucy.call("private_message/send_message", "to_user_id", bobby, "message", "Hi Bobby!");
        waitFor(() -> notices.getAdapter().getCount() == 1);
        // Only the entry count is waited for; the extra second of looper time lets the banner
        // appear before its labels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Lucy wants to be your friend", text(notices.getChildAt(0), R.id.tv_message));
        View noticeScreen = main().findViewById(R.id.fl_notification_container);
        assertEquals("LUCY", ((TextView) shown(noticeScreen, R.id.tv_username_label)).getText().toString());
        // The banner shows the name and message in upper case, with a leading space before the
        // message.
        assertEquals(" HI BOBBY!", ((TextView) shown(noticeScreen, R.id.tv_message_label)).getText().toString());
        start.input("back");

        start.input("tap:btn_menu");
        View badge = main().findViewById(R.id.rl_new_notifications);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", text(main().getWindow().getDecorView(), R.id.tv_num_notifications));
        TextView total = main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container).getView().findViewById(R.id.tv_badge_number);
        // The total is read before the list is reopened, to check that it drops by exactly one.
        int before = Integer.parseInt(total.getText().toString());
        start.input("tap:btn_menu_notification");
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(String.valueOf(before - 1), total.getText().toString());
        ListView reopened = main().findViewById(R.id.lv_notifications);
        assertEquals("Lucy wants to be your friend", text(reopened.getChildAt(0), R.id.tv_message));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The view of that id under the root that the user sees (screens hidden under the top one hold the same ids), or null. */
    static View shown(View root, int id) {
        // A view that is not VISIBLE hides its whole subtree, so ids under hidden screens are
        // skipped; the search is depth first, the first match wins, and the root itself can be the
        // match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, as the device does, until the condition holds (the notice poll comes every 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 40 s, two poll periods, and running past it fails the test. Each round
        // advances the looper's clock 100 ms and also sleeps 100 ms of real time, so that work on
        // other threads can progress.
        for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

/*
 * Walks one achievement end to end through the lobby UI that InLobby sets up. Sending a gift
 * through itemManager brings the lobby's balance to 24,500 and its achievement count to 1. The nav
 * bar's notice is then found by a depth-first search of the window, and clicking it opens the
 * achievements list. There, the "Generous" row is found by name, its collect button is clicked,
 * and the test waits for the row to move to its next level. Going back, the balance reads 25,000,
 * so the collected reward was 500, and the new-achievements panel is gone. Waits use
 * NotificationsJobTest.waitFor to poll a condition.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.widgets.UserAchievementNoticeView;
import ata.crayfish.models.packets.PacketSendGift;

import itembox.crayfish.x.R;

import org.junit.Test;

/**
 * Achievements and their rewards: a first gift sent reaches the first level of "Generous", which
 * the nav bar announces and the lobby's achievements button counts; the notice opens the
 * achievements tab, and collecting there pays the reward and moves the row on to the next level.
 */
public class AchievementsJobTest extends InLobby {

    /**
     * The item id passed to sendItem as the gift.
     */
    private static final int ROSE = 2;

    @Test
    public void theFirstGiftsRewardIsCollectedOnTheAchievementsTab() throws Exception {
        OtherPlayer lucy = new OtherPlayer("Lucy");
        // onSuccess is empty because the test follows the result through the UI. Any failure fails
        // the test with its message.
        CasinoApplication.sharedApplication.itemManager.sendItem(ROSE, lucy.userId, new RemoteClient.Callback<PacketSendGift>() {
            @Override
            public void onSuccess(PacketSendGift gift) {
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                fail(String.valueOf(failure.friendlyMessage));
            }
        });
        View lobby = main().getWindow().getDecorView();
        // Waiting on the balance text means the gift's result has reached the lobby before the
        // achievement count is read.
        NotificationsJobTest.waitFor(() -> "24,500".equals(text(lobby, R.id.tv_balance)));
        assertEquals("1", text(lobby, R.id.tv_num_achievements));

        notice(lobby).performClick();
        NotificationsJobTest.waitFor(() -> NotificationsJobTest.shown(main().getWindow().getDecorView(), R.id.lv_achievement_list) != null);
        // The list is looked up again after the tab opens, since it exists only once the
        // achievements view is shown.
        View generous = row(main().findViewById(R.id.lv_achievement_list), "Generous");
        assertEquals("Send 1 gift", text(generous, R.id.tv_achievement_caption));
        assertEquals("COLLECT", text(generous, R.id.tv_achievement_collect_label));
        assertTrue(generous.findViewById(R.id.btn_achievement_collect).isEnabled());
        generous.findViewById(R.id.btn_achievement_collect).performClick();
        // The caption moving on to "Send 10 gifts" shows the collect went through. The label and
        // reward then describe the next, uncollected level.
        NotificationsJobTest.waitFor(() -> "Send 10 gifts".equals(text(generous, R.id.tv_achievement_caption)));
        assertEquals("REWARD", text(generous, R.id.tv_achievement_collect_label));
        assertEquals("2,000", text(generous, R.id.tv_achievement_reward));

        start.input("back");
        // 25,000 minus the 24,500 seen after the gift is the 500 that collecting paid.
        assertEquals("25,000", text(main().getWindow().getDecorView(), R.id.tv_balance));
        assertEquals(View.GONE, main().findViewById(R.id.rl_new_achievements).getVisibility());
    }

    /** The achievement notice the nav bar shows. */
    private static View notice(View view) {
        // Only a notice that is actually shown counts. A hidden one is passed over and the search
        // goes on.
        if (view instanceof UserAchievementNoticeView && view.isShown()) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup is
        // never cast and is simply left.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = notice(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Only the call made on the root reports a miss as an error. Calls on children return null
        // so the search moves on to their siblings.
        if (view == view.getRootView()) {
            throw new AssertionError("no achievement notice shows");
        }
        return null;
    }

    private static View row(ListView list, String name) {
        // A ListView's children are only the rows laid out on screen, so a row scrolled out of
        // view is not found here.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.tv_achievement_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String text(View view, int id) {
        // Assumes the id names a TextView inside the given view. Otherwise the cast or the lookup
        // fails the test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

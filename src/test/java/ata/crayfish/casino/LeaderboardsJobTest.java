/*
 * Opens the leaderboards from the menu, goes through the SLOTS category into today's top winners,
 * and checks the ranking and the player's pinned rank. It then goes back twice and opens the
 * tournament's board from its banner. The helpers look up rows by text and views by id only among
 * visible views, because screens left behind still hold views with the same ids. Each wait runs
 * the main looper until the server's data has arrived and been laid out.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import itembox.crayfish.x.R;

import org.junit.Test;

/**
 * Leaderboards: from the lobby's button through a category, which shows its top prize, to a board, which ranks the player
 * among the others by the server's values and pins the player's own rank; the running slot
 * tournament is listed at the top with its prizes and opens its board on its machine.
 */
public class LeaderboardsJobTest extends InLobby {

    @Test
    public void boardsRankThePlayerAndTheTournamentOpensItsBoard() throws Exception {
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_leaderboard");
        // The row's reward is read before the tap; the same 10,000 shows again later as the
        // board's first prize.
        assertEquals("10,000", text(row("SLOTS"), R.id.tv_reward)); // the category's top prize
        tapRow("SLOTS");
        NotificationsJobTest.waitFor(() -> row("TODAY'S TOP WINNERS") != null);
        tapRow("TODAY'S TOP WINNERS");
        // At least four rows must be laid out: the three seeded players and Bobby.
        NotificationsJobTest.waitFor(() -> shown(R.id.lv_user_list) != null && ((ListView) shown(R.id.lv_user_list)).getChildCount() >= 4);
        ListView users = (ListView) shown(R.id.lv_user_list);
        String[] names = {"Lucky Lou", "Ace Annie", "Max Spin", "Bobby"};
        String[] values = {"9,000", "6,000", "3,000", "0"};
        // Rows come in descending order of value, and Bobby, with 0, comes last.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(users.getChildAt(i), R.id.tv_username));
            assertEquals(values[i], text(users.getChildAt(i), R.id.tv_user_value));
        }
        // The pinned rank, 4, matches Bobby's place in the list.
        assertEquals("4", text(shown(R.id.rl_user_rank_container), R.id.tv_user_rank));
        assertEquals("10,000", ((TextView) shown(R.id.tv_rewards_amount_1)).getText().toString());

        start.input("back");
        // Two backs leave the board and the category, so the banner is tapped on the leaderboard
        // screen.
        start.input("back");
        start.input("tap:iv_tournament_banner");
        assertEquals("LUCKY SEVENS TOURNAMENT", ((TextView) shown(R.id.tv_title)).getText().toString());
        assertEquals("50,000", ((TextView) shown(R.id.tv_rewards_amount_1)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.iv_arrow).getVisibility());
        // The tournament's user list has no entries yet.
        assertEquals(0, ((ListView) main().findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    /** A tap on the shown board list's row that holds the text. */
    private void tapRow(String text) {
        ListView list = (ListView) shown(R.id.lv_leaderboard_list);
        View row = row(text);
        // performItemClick needs the row's adapter position and id, which are looked up from the
        // laid-out row, so the row must be shown on screen.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The shown board list's row that holds the text, or null. */
    private View row(String text) {
        ListView list = (ListView) shown(R.id.lv_leaderboard_list);
        // When no board list is visible, the list is null and the method returns null instead of
        // throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches the subtree depth first for a TextView whose text equals the given text exactly.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view of that id the user sees. */
    private View shown(int id) {
        return NotificationsJobTest.shown(main().getWindow().getDecorView(), id);
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Checks the new player's welcome reward from the lobby badge through collecting it, then reopens
 * the reward list to see that the server kept it as collected. Views are read straight from the
 * activity's window with the text helper.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import itembox.crayfish.x.R;

import org.junit.Test;

/**
 * The reward inbox: the lobby's rewards button counts the new player's welcome reward, its Rewards
 * tab lists it, and collecting it pays its chips and diamonds, which the server keeps as collected.
 */
public class RewardInboxJobTest extends InLobby {

    @Test
    public void collectingTheWelcomeRewardPaysItOnce() throws Exception {
        // The badge counts one reward, the welcome reward.
        assertEquals("1", text(main().getWindow().getDecorView(), R.id.tv_num_collect_chips));
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_collect_chips");
        start.input("tap:btn_payout");
        ListView payouts = main().findViewById(R.id.lv_payouts);
        assertEquals(1, payouts.getAdapter().getCount());
        View row = payouts.getChildAt(0);
        assertEquals("Welcome!", text(row, R.id.tv_payout_title));
        start.input("tap:btn_collect");
        // The same row view changes in place to show it was collected.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_collected).getVisibility());

        start.input("back");
        View lobby = main().getWindow().getDecorView();
        // The lobby shows the new chip balance and points after the reward is paid.
        assertEquals("30,000", text(lobby, R.id.tv_balance));
        assertEquals("65", text(lobby, R.id.tv_points));
        // With nothing left to collect, the lobby's new-reward marker is gone.
        assertEquals(View.GONE, lobby.findViewById(R.id.rl_new_collect_chips).getVisibility());

        start.input("tap:btn_menu");
        start.input("tap:btn_menu_collect_chips");
        start.input("tap:btn_payout");
        // A fresh list, loaded from the server, shows the reward as collected and hides its
        // collect button.
        View again = ((ListView) main().findViewById(R.id.lv_payouts)).getChildAt(0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_collected).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_collect).getVisibility());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

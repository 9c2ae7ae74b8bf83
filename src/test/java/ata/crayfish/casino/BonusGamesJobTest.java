package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ata.core.util.Utility;
import ata.crayfish.casino.fragments.GameLobbyFragment;
import ata.crayfish.casino.fragments.WheelFragment;
import ata.stub.GameServer;

import itembox.crayfish.x.R;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 4, bonus games: the daily wheel from the lobby, and a slot bonus game awarded, played and
 * paid out.
 */
public class BonusGamesJobTest extends InLobby {

    @Test
    public void dailyWheelSpunFromTheLobbyCreditsItsPrize() throws Exception {
        // the app's next start logs in again, and the day's first login after onboarding brings the wheel
        CasinoApplication.sharedApplication.setLoggedIn(false);
        start.launch();
        start.input("back"); // the store promo a returning player's login carries
        Fragment wheel = main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
        assertTrue(wheel instanceof WheelFragment);
        TextView balance = wheel.getView().findViewById(R.id.tv_balance);
        String before = Utility.formatDecimal(GameServer.START_BALANCE, false);
        assertEquals(before, balance.getText().toString());

        start.input("swipe:minigame_frame");
        for (int i = 0; i < 10 && balance.getText().toString().equals(before); i++) {
            start.settle(); // the wheel spins down to the prize, then the nav bar counts it
        }
        long won = Long.parseLong(balance.getText().toString().replace(",", "")) - GameServer.START_BALANCE;
        assertTrue(won + " is no prize of the wheel", Arrays.asList(500L, 1000L, 1500L, 2000L, 2500L, 5000L, 7500L, 10000L).contains(won));

        start.input("tap:btn_left_general");
        Fragment lobby = main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
        assertTrue(lobby instanceof GameLobbyFragment);
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + won, false),
                ((TextView) lobby.getView().findViewById(R.id.tv_balance)).getText().toString());
    }
}

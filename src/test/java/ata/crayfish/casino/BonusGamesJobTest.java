package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ata.core.util.Utility;
import ata.crayfish.casino.bonusgame.BowlingGame;
import ata.crayfish.casino.bonusgame.FishingGame;
import ata.crayfish.casino.bonusgame.MultipleChoiceGame;
import ata.crayfish.casino.bonusgame.YesNoGame;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.LostBonusPayoutDialog;
import ata.crayfish.casino.dialogs.PandoraDialog;
import ata.crayfish.casino.dialogs.PandoraWinDialog;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.fragments.WheelFragment;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.sprite.Tile;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.stub.GameServer;
import ata.stub.Held;
import ata.stub.Start;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import itembox.crayfish.x.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 4, bonus games: the daily wheel from the lobby, a slot bonus game awarded, played, paid out
 * and replayed, one left unfinished paid out at the next start, one left before its first pick
 * shown again and played at the next start, the fishing, yes/no and bowling games played to their
 * win, and a Pandora spin.
 */
public class BonusGamesJobTest extends InLobby {

    @Test
    public void dailyWheelSpunFromTheLobbyCreditsItsPrize() throws Exception {
        // the app's next start logs in again, and the day's first login after onboarding brings the wheel
        start.restart();
        for (int i = 0; i < 5 && Start.dialog() != null; i++) {
            start.input("back"); // the offers a returning player's login carries
        }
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
        assertTrue(lobby instanceof LobbyFragment);
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + won, false),
                ((TextView) lobby.getView().findViewById(R.id.tv_balance)).getText().toString());
    }

    @Test
    public void slotBonusGameAwardedAndPlayedPaysOutAndReplays() throws Exception {
        Held held = new Held(server);
        openBonusGame(held);

        long balance = held.balance("Bobby");
        long won = playBonusGame(held.replayChoice("Bobby"));
        assertTrue(won > 0);
        assertEquals(balance + won, held.balance("Bobby"));
        assertFalse(held.bonusPending("Bobby"));

        // the replay prize picked, the game is offered again for its diamonds; a second tap while
        // the server is slow to answer (its calls wait on it) asks for no second replay
        long points = held.points("Bobby");
        synchronized (server) {
            start.input("tap:ll_btn_replay");
            start.input("tap:ll_btn_replay");
        }
        start.settle();
        for (int i = 0; i < 5 && !held.bonusPending("Bobby"); i++) {
            start.settle();
        }
        assertEquals(points - 5, held.points("Bobby"));
        balance = held.balance("Bobby");
        won = playBonusGame(0);
        assertEquals(balance + won, held.balance("Bobby"));

        // the device turns: the win shows again with its header
        String bet = winText(R.id.tv_bonus_bet);
        String score = winText(R.id.tv_bonus_score);
        start.input("recreate");
        assertTrue(shown() instanceof BonusWinDialog);
        assertEquals(bet, winText(R.id.tv_bonus_bet));
        assertEquals(score, winText(R.id.tv_bonus_score));

        start.input("tap:btn_back");
        assertTrue(shown() instanceof SlotsFragment);
        assertEquals(View.INVISIBLE, main().findViewById(R.id.bonus_header_bar).getVisibility());
    }

    /** The text of that view of the shown win. */
    private String winText(int id) {
        return ((TextView) ((Fragment) shown()).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void bonusGameLeftUnfinishedIsPaidOutAtTheNextStart() throws Exception {
        Held held = new Held(server);
        openBonusGame(held);
        tapGame(pickTiles().get(0)); // one pick, then the app closes
        long balance = held.balance("Bobby");

        start.restart();
        Dialog payout = ShadowDialog.getLatestDialog();
        assertTrue(payout instanceof LostBonusPayoutDialog && payout.isShowing());
        long paid = Long.parseLong(((TextView) payout.findViewById(R.id.tv_amount)).getText().toString().replace(",", ""));
        assertTrue(paid > 0);
        assertEquals(balance + paid, held.balance("Bobby"));
        assertFalse(held.bonusPending("Bobby"));
    }

    @Test
    public void bonusGameLeftBeforeItsFirstPickShowsAgainAtTheNextStart() throws Exception {
        Held held = new Held(server);
        openBonusGame(held); // no pick, then the app closes

        start.restart();
        for (int i = 0; i < 5 && Start.dialog() != null; i++) {
            start.input("back"); // the offers a returning player's login carries
        }
        for (int i = 0; i < 10 && !(shown() instanceof SlotsFragment && main().findViewById(R.id.bonus_header_bar).isShown()); i++) {
            start.settle(); // the machine loads, then its bonus game opens
        }
        assertTrue(shown() instanceof SlotsFragment);
        assertEquals(View.VISIBLE, main().findViewById(R.id.bonus_header_bar).getVisibility());
        assertEquals(2, held.machine("Bobby"));
        long balance = held.balance("Bobby");
        playBonusGame(0);
        assertTrue(held.balance("Bobby") > balance); // verified and paid

        // back at the machine, its win animation runs with nothing thrown (libgdx prints what its runnables throw)
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            start.input("tap:btn_back");
        } finally {
            System.setErr(err);
        }
        assertTrue(shown() instanceof SlotsFragment);
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }

    @Test
    public void fishingGameOnTheFirstMachinePaysTheFishCaught() throws Exception {
        Held held = new Held(server);
        long before = landBonusGame(held, 1);
        tapGame(gameActors(FishingGame.class, SpriteActor.class).get(0)); // the fish that tells the casts
        List<Actor> fish = gameActors(FishingGame.class, SpriteActor.class);
        for (int i = 0; i < 10 && fish.size() != 6; i++) {
            start.settle(); // the other fish swim in
            fish = gameActors(FishingGame.class, SpriteActor.class);
        }
        for (int cast = 0; cast < 3; cast++) {
            tapGame(fish.get(cast));
            start.settle();
            start.settle();
        }
        assertWinPaid(held, before);
    }

    @Test
    public void yesNoGameOnTheDiamondMachinePaysTheTilesKept() throws Exception {
        Held held = new Held(server);
        long before = landBonusGame(held, 3);
        List<Actor> tiles = gameActors(YesNoGame.class, SpriteActor.class);
        for (int i = 0; i < 10 && tiles.size() != 6; i++) {
            start.settle(); // the start message, then the tiles
            tiles = gameActors(YesNoGame.class, SpriteActor.class);
        }
        for (int pick = 0; pick < 4; pick++) {
            tapGame(tiles.get(pick));
        }
        // the first tile revealed is for the player to keep or reject: the box right of the three it may fill
        List<Actor> boxes = gameActors(YesNoGame.class, Tile.class);
        for (int i = 0; i < 10 && boxes.size() < 4; i++) {
            start.settle();
            boxes = gameActors(YesNoGame.class, Tile.class);
        }
        Actor reject = boxes.get(0);
        for (Actor box : boxes) {
            reject = box.getX() > reject.getX() ? box : reject;
        }
        start.settle(); // the first tile turns over
        tapGame(reject);
        assertWinPaid(held, before);
    }

    @Test
    public void bowlingGameOnTheFourthMachinePaysTheLaneBowled() throws Exception {
        Held held = new Held(server);
        long before = landBonusGame(held, 4);
        tapGame(gameActors(BowlingGame.class, Animation.class).get(0)); // a ball
        assertWinPaid(held, before);
    }

    /**
     * Opens the machine from the lobby and lands the bonus tile on three reels of a spin there,
     * which opens its bonus game; answers the chips and diamonds then held.
     */
    private long landBonusGame(Held held, int machine) throws Exception {
        start.input("tap:btn_slots");
        ListView lobby = main().findViewById(R.id.lv_game_lobby_select);
        for (int position = 0; position < lobby.getAdapter().getCount(); position++) {
            Object item = lobby.getAdapter().getItem(position);
            if (item instanceof SlotRuleSet && ((SlotRuleSet) item).getId() == machine) {
                lobby.performItemClick(lobby.getChildAt(position - lobby.getFirstVisiblePosition()), position, position);
            }
        }
        start.settle();
        if (Start.dialog() != null) {
            start.input("back"); // the machine's welcome
        }
        assertEquals(machine, held.machine("Bobby"));
        held.landNextSpin(new int[] {5, 0, 1}, new int[] {2, 5, 3}, new int[] {1, 2, 5}, new int[] {0, 1, 2}, new int[] {3, 0, 1});
        start.input("tap:btn_spin");
        for (int i = 0; i < 10 && main().findViewById(R.id.bonus_header_bar).getVisibility() != View.VISIBLE; i++) {
            start.settle();
        }
        assertTrue(held.bonusPending("Bobby"));
        return held.balance("Bobby") + held.points("Bobby");
    }

    /** Waits for the game's win dialog and checks the win it shows was paid, in chips or diamonds. */
    private void assertWinPaid(Held held, long before) throws Exception {
        for (int i = 0; i < 20 && !(shown() instanceof BonusWinDialog); i++) {
            start.settle(); // the game plays out, then the result is verified
        }
        assertTrue(shown() instanceof BonusWinDialog);
        long won = Long.parseLong(((TextView) main().findViewById(R.id.tv_modal_balance)).getText().toString().replace(",", ""));
        assertTrue(won > 0);
        assertFalse(held.bonusPending("Bobby"));
        assertEquals(before + won, held.balance("Bobby") + held.points("Bobby"));
    }

    @Test
    public void pandoraModeOpensOnAFullDiamondAndSpinsForItsDiamonds() throws Exception {
        Held held = new Held(server);
        // the second machine, bought, has no tournament to hide its Pandora; twenty spins there toward it
        held.setPandoraProgress("Bobby", 2, 20);
        start.input("tap:btn_slots");
        start.input("tap:tv_unlock_level");
        start.input("tap:btn_buy");
        start.input("back"); // the machine's welcome
        start.input("tap:btn_pandora");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PandoraDialog);
        start.input("tap:btn_pandora_wild");
        long points = held.points("Bobby");
        held.landNextSpinWithoutBonus();
        start.input("tap:btn_spin");
        for (int i = 0; i < 5 && !(ShadowDialog.getLatestDialog() instanceof PandoraWinDialog); i++) {
            start.settle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof PandoraWinDialog);
        assertEquals(points - 5, held.points("Bobby")); // the wild mode's price
        assertEquals(0, held.pandoraProgress("Bobby", 2));
    }

    /**
     * Buys the second machine, whose bonus game can be replayed, and lands the bonus tile on three
     * reels of a spin there, which opens the bonus game; answers the machine's bonus header.
     */
    private View openBonusGame(Held held) throws Exception {
        start.input("tap:btn_slots");
        start.input("tap:tv_unlock_level");
        start.input("tap:btn_buy");
        start.input("back"); // the machine's welcome
        // the bonus tile is 5 on this machine
        held.landNextSpin(new int[] {5, 0, 1}, new int[] {2, 5, 3}, new int[] {1, 2, 5}, new int[] {0, 1, 2}, new int[] {3, 0, 1});
        start.input("tap:btn_spin");
        View header = main().findViewById(R.id.bonus_header_bar);
        for (int i = 0; i < 10 && header.getVisibility() != View.VISIBLE; i++) {
            start.settle(); // the reels stop, the bonus tiles glow, then the bonus game opens
        }
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(held.bonusPending("Bobby"));
        return header;
    }

    /** Picks three tiles of the bonus game, the given choice first, and answers the win its end shows. */
    private long playBonusGame(int choice) throws Exception {
        for (int pick = 0; pick < 3; pick++) {
            List<Actor> tiles = pickTiles();
            Actor tile = tiles.get(0);
            for (Actor shown : tiles) {
                tile = ((Tile) shown).id == choice ? shown : tile;
            }
            tapGame(tile);
        }
        for (int i = 0; i < 10 && !(shown() instanceof BonusWinDialog); i++) {
            start.settle(); // the prizes show, then the result is verified
        }
        assertTrue(shown() instanceof BonusWinDialog);
        return Long.parseLong(((TextView) main().findViewById(R.id.tv_modal_balance)).getText().toString().replace(",", ""));
    }

    private Object shown() {
        return main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    /** The shown actors of a kind in the shown game of a kind that take a touch, theirs or their group's. */
    private static List<Actor> gameActors(Class<?> gameKind, Class<?> kind) {
        Stage stage = (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0);
        List<Actor> actors = new ArrayList<>();
        for (Actor game : stage.getRoot().getChildren()) {
            if (gameKind.isInstance(game) && game.isVisible()) {
                collect((Group) game, kind, actors);
            }
        }
        return actors;
    }

    private static void collect(Group group, Class<?> kind, List<Actor> actors) {
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) {
                continue;
            }
            if (kind.isInstance(actor) && actor.getTouchable() == Touchable.enabled
                    && (!actor.getListeners().isEmpty() || !group.getListeners().isEmpty())) {
                actors.add(actor);
            } else if (actor instanceof Group) {
                collect((Group) actor, kind, actors);
            }
        }
    }

    /** The multiple choice game's pick tiles that show and take a tap. */
    private static List<Actor> pickTiles() {
        return gameActors(MultipleChoiceGame.class, Tile.class);
    }

    /** A finger's tap on an actor of the game: the start's tap at the point its print lists. */
    private void tapGame(Actor actor) throws Exception {
        int[] point = Start.point(actor, ((AndroidGraphics) Gdx.graphics).getView());
        start.input("tap:" + point[0] + "," + point[1]);
    }
}

/*
 * Declares one wheel bonus-game choice, with its id, win amount and specials, plus shared integer
 * codes for round types, choice updates and game states.
 */
package ata.crayfish.casino.interfaces;

import ata.crayfish.casino.interfaces.slots.BonusGameData;

import java.util.ArrayList;

public interface WheelGameChoice {


    public static final int CURRENT_CHOICES = 2;
    public static final int ROUND_TYPE_COMMON = 1;
    public static final int ROUND_TYPE_UNCOMMON = 2;
    public static final int ROUND_TYPE_RARE = 3;

    public static final int UPDATE_CHOICES = 1;

    public static final int STATE_WAITING_ACTION = 1;
    public static final int STATE_PROMPT = 2;
    public static final int STATE_GAME_OVER = 3;

    public int getChoiceId();

    public int getWinAmount();

    /**
     * Specials reuse the bonus-game special interface, so wheel choices share its type codes.
     */
    ArrayList<? extends BonusGameData.BonusGameChoiceSpecial> getSpecials();
}

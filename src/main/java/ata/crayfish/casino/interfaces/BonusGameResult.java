package ata.crayfish.casino.interfaces;

import java.util.List;

/**
 * Holds the bonus game result and the choice id
 */
public class BonusGameResult {
	public int bonusGameId;
	/**
	 * A list, so one result can record more than one chosen choice id.
	 */
	public List<Integer> choiceId;
	public long totalWinAmount;
	public long score;
    public long multiplier;
	public String modalStartBodyText;
	public String modalEndBodyText;
}

package ata.crayfish.casino.models;

/**
 * A class for storing integers that identify different types of games
 *
 */
public class GameType {
	
	/**
	 * Values match the constants of the same names in GameChoice.
	 */
	public static final int DEFAULT_TYPE = 0;
	public static final int BLACKJACK_TABLE = 1;
	public static final int SLOT_MACHINE = 2;
	public static final int POKER_TABLE = 3;
}

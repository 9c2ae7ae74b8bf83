/*
 * Read-only card view: an id, one of three state constants, and a value and suit that mean
 * something only when face up.
 */
package ata.crayfish.models;

public interface Card {

	public static final int FACE_DOWN = 1;
	public static final int FACE_UP = 2;
	public static final int DISCARDED = 3;
	
	public int getCardId();
	public int getCardState();
	
	//face up only
	public int getCardValue();
	public int getCardSuit();

}

/*
 * A winning line's id plus its integer pairs for animation.
 */
package ata.crayfish.casino.interfaces.slots;

import ata.crayfish.casino.Pair;

import java.util.ArrayList;

public interface WinLine {
	int getLineId();
	ArrayList<Pair<Integer, Integer>> getAnims();
}

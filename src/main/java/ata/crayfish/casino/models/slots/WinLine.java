/*
 * Holds one winning line built by SlotResult.loadFromJSON: its lineId, which is -1 when the entry
 * had none, and a mutable list of integer pairs.
 */
package ata.crayfish.casino.models.slots;

import ata.crayfish.casino.Pair;

import java.util.ArrayList;

public class WinLine implements ata.crayfish.casino.interfaces.slots.WinLine {
    public int lineId;
    public ArrayList<Pair<Integer, Integer>> anims;

    public int getLineId() { return lineId;}
    public ArrayList<Pair<Integer, Integer>> getAnims() { return anims;}
}

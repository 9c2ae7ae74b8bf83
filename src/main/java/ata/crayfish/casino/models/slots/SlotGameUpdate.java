/*
 * Slot-specific GameUpdate that carries an immutable list of SlotGameAction entries, which
 * getActions returns unchanged, plus an integer goalProgress.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.crayfish.models.GameUpdate;

import com.google.common.collect.ImmutableList;

public class SlotGameUpdate extends Model implements GameUpdate<SlotGameAction> {
    public ImmutableList<SlotGameAction> actions;
    public int goalProgress;

    public ImmutableList<SlotGameAction> getActions() {
        return actions;
    }
}

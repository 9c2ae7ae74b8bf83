/*
 * Holds a slot player's id, username value and slot level, as loaded through the Model base, and
 * defines identity by user id alone.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

public class SlotUser extends Model implements ata.crayfish.casino.interfaces.slots.SlotUser {
    public int userId;
    public int username;
    public int slotLevel;

    public SlotUser() {super();}

    /**
     * Compares only getUserId, and accepts any object that implements the SlotUser interface. Two
     * users with id 7 are therefore equal even if their levels differ, and hashCode returns that
     * same id so that equal users hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;

        // Can only compare with other slot users
        if (!(other instanceof ata.crayfish.casino.interfaces.slots.SlotUser))return false;

        return ((ata.crayfish.casino.interfaces.slots.SlotUser) other).getUserId() == this.getUserId();
    }

    @Override
    public int hashCode() {
        return getUserId();
    }

    public int getUserId() { return userId;}
    public int getUsername() { return username;}
    public int getSlotLevel() {return slotLevel;}
}

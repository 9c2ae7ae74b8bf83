/*
 * Callback told the id of the slot machine whose room was joined.
 */
package ata.crayfish.casino.listeners;

public interface SlotJoinListener {
    void slotRoomJoined(int slotMachineId);
}

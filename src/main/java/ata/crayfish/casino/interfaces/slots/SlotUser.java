/*
 * Minimal slot player view with user id, username and slot level.
 */
package ata.crayfish.casino.interfaces.slots;

public interface SlotUser {
	int getUserId();

	int getUsername();

	int getSlotLevel();
}

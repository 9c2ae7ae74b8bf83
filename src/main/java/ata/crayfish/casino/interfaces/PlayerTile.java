/*
 * Read-only view of a player tile: whether it is shown and its user.
 */
package ata.crayfish.casino.interfaces;

import ata.crayfish.models.GenericUser;

public interface PlayerTile {
	boolean isShown();

	GenericUser getUser();
}

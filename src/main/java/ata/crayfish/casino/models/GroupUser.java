/*
 * Adds avatar URLs, slot level and slot winnings to a simple user, plus an optional rank and
 * unique username.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.crayfish.models.SimpleUser;

public class GroupUser extends SimpleUser {
	
	// json members
	public String avatarUrl;
	public String avatarLargeUrl;
	
	public int slotLevel;
	public long slotWinnings;
	
	@JsonModel.Optional
	public int rank;
	
	@JsonModel.Optional
	public String uniqueUsername;
	
	
}

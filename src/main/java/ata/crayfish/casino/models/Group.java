/*
 * Describes a group: owner, join policy, rank, member count and limit, total winnings, name and
 * description.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

public class Group extends Model {

	// json members
	public int id;
	public int ownerId;
	
	public boolean autoAcceptJoin;
	
	public int rank;
	public int memberCount;
	public int memberLimit;
	public long winnings;
	
	public String name;
	public String description;
	
	
}

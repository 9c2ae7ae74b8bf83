package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * represents a user group in the casino.
 * 
 */

public class SimpleGroup extends Model {

	public int id;
	public String name;
	public long winnings;
	public int memberCount;
    public int memberLimit;
    public boolean autoAcceptJoin;
    /**
     * Optional in the JSON, unlike the other fields of the group.
     */
    @JsonModel.Optional public int rank;
}

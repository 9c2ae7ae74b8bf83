/*
 * Bundles a group with its member list and, when present, its happy period.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class GroupInfo extends Model {
	
	// json members
	public Group group;
	public ImmutableList<GroupUser> members;
	
	@JsonModel.Optional
	public HappyPeriod happyPeriod;
	
	
}

/*
 * Abstract base for invite candidates that share a name, which subclasses set directly.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

public abstract class PlayerInvite extends Model {
	
	protected String name;
	
	public String getName(){
		return name;
	}
}

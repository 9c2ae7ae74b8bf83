/*
 * Base for typed entities: each subclass reports one of the codes declared here through getType,
 * and isType compares a given code with that result.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

public abstract class Entity extends Model {
	
	protected static int type;
	public static final int NONE = 0;
	public static final int USER = 1;
	public static final int GROUP = 2;
	public static final int TABLE = 3;
	public static final int GROUP_CHAT_PREVIEW = 4;
	public static final int PRIVATE_MESSAGE_PREVIEW = 5;
	
	public boolean isType(int type){
		return type == getType();
	}
	
	protected abstract int getType();
}

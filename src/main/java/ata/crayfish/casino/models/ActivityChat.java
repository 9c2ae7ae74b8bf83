/*
 * Holds one chat message with its sender, sender colour and timestamp.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class ActivityChat extends Model {

	public static final int TYPE_DEFAULT = -1;
	public static final int TYPE_LOBBY_CHAT = 0;
	public static final int TYPE_NEWS_CHAT = 2;
	public static final int TYPE_GROUP_CHAT = 3;
	
	// json members
	public int id;
	public String message;
	
	public int user_id;
	public String username;
	
	@JsonModel.Optional
	public int username_rgb;
	
	public int timestamp;
	
	/**
	 * Stays TYPE_DEFAULT unless code sets it, since it is marked as not read from JSON.
	 */
	@JsonModel.NotJson
	public int chatType = TYPE_DEFAULT;
	
	/**
	 * Equality and hashing use only id, so two messages with the same id count as one entry in
	 * sets and maps, whatever their text or chatType.
	 */
	@Override
	public boolean equals(Object o) {
	  if (o == null) return false;
	  if (o == this) return true;
	  if (!(o instanceof ActivityChat)) return false;
	  ActivityChat otherHolderId = (ActivityChat)o;
	  return otherHolderId.id == this.id;
	}

	@Override
	public int hashCode() {
	  return id;
	}
}

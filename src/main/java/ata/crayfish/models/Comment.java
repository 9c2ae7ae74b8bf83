/*
 * Holds one wall post as decoded from JSON, and its identity rests on its id alone.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/** A post on a user's wall, left by userId; a gift's post carries the item's id. */
public class Comment extends Model {
	public int id;
	public int userId;
	public String username;
	public String comment;
	/**
	 * 0 when the post carries no item.
	 */
	@JsonModel.Optional
	public int itemId;
	public int timestamp;

	/**
	 * Comments are equal when their ids match, so a comment fetched again is the same post.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Comment))
			return false;

		return ((Comment) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, so comments that are equal always hash alike, as equals requires.
		return id;
	}
}

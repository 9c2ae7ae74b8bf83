/*
 * Contract for anything that reports a numeric user id.
 */
package ata.crayfish.models;

public interface GenericUser {
	public int getUserId();
}

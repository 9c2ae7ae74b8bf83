/*
 * Holds a minimal user record whose equality and hash depend only on userId, so the same id with
 * different usernames counts as one entry in sets and maps.
 */
package ata.crayfish.models;

import ata.core.meta.Model;

/** Basic information about a user. */
public class SimpleUser extends Model implements GenericUser {
  public int userId;
  public String username;

  @Override
  public int hashCode() {
    return Integer.valueOf(userId).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SimpleUser && ((SimpleUser) o).userId == this.userId;
  }
  
  @Override
  public int getUserId() { return userId; }
}

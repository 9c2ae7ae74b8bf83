/*
 * Enumerates three relationship sort orders, each tied to a fixed integer code (0 default, 1
 * alphabetical, 2 online) that getValue returns.
 */
package ata.crayfish.models.private_message;

import java.util.HashMap;
import java.util.Map;

public enum RelationshipSortType {
  RELATIONSHIP_SORT_TYPE_DEFAULT(0),
  RELATIONSHIP_SORT_TYPE_ALPHABETICAL(1),
  RELATIONSHIP_SORT_TYPE_ONLINE(2);

  private int value;

  RelationshipSortType(int value)
  {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  private static final Map<Integer, RelationshipSortType> lookup
      = new HashMap<Integer, RelationshipSortType>();
}

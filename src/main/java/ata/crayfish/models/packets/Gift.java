/*
 * Plain data model holding a gift's id, owner user id and expiry value.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;

public class Gift extends Model {

  public int id;
  public int userId;
  public int expireDate;

}

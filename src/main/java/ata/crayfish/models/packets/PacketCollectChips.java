/*
 * Single-field data model carrying an integer chip amount.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;

public class PacketCollectChips extends Model {
  public int amount;
}

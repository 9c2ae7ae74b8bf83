/*
 * Packet model pairing an integer id with a LoginUser payload.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;
import ata.crayfish.models.LoginUser;

public class PacketSlotsPlayers extends Model {

  public int id;
  public LoginUser payload;
  
}

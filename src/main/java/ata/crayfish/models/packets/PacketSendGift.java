/*
 * Packet model pairing one Gift with an accompanying Comment.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;
import ata.crayfish.models.Comment;

public class PacketSendGift extends Model {

  public Gift gift;
  public Comment comment;
  
}

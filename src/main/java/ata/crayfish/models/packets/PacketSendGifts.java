/*
 * Packet model holding one Gift, without the Comment that PacketSendGift carries.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;

public class PacketSendGifts extends Model {
  public Gift gift;
}

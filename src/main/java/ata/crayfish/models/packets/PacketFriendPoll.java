/*
 * Packet model wrapping an immutable list of Friend objects in a single field named array.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;
import ata.crayfish.models.Friend;

import com.google.common.collect.ImmutableList;

public class PacketFriendPoll extends Model {

  public ImmutableList<Friend> array;
  
}

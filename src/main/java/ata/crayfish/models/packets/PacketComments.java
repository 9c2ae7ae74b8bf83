/*
 * Packet model wrapping an immutable list of Comment objects in a single field named array.
 */
package ata.crayfish.models.packets;

import ata.core.meta.Model;
import ata.crayfish.models.Comment;

import com.google.common.collect.ImmutableList;

public class PacketComments extends Model {
  
  public ImmutableList<Comment> array;
  
}

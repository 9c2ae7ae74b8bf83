/*
 * Data model for one private message: sender and recipient ids, integer timestamp, id, text and an
 * integer type code.
 */
package ata.crayfish.models.private_message;

import ata.core.meta.Model;

public class PrivateMessage extends Model {
  public int fromUserId;
  public int toUserId;
  public int timestamp;
  public int id;
  public String message;
  public int messageType;
}

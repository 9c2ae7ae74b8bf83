/*
 * Data model for a private-message thread with one other user: their id and name, the message
 * list, an online flag and two unread counts.
 */
package ata.crayfish.models.private_message;

import ata.core.meta.Model;

import java.util.List;

public class Conversation extends Model {
  
  public int otherUserId;
  public String otherUsername;
  public List<PrivateMessage> messages;
  public boolean isOnline;
  public int unreadMessagesCount;
  public int totalUnreadMessagesCount;

}

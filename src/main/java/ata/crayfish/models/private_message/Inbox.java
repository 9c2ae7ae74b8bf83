/*
 * Data model listing conversations in an immutable list, plus a total unread-conversation count.
 */
package ata.crayfish.models.private_message;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class Inbox extends Model {
  
  public ImmutableList<Conversation> conversations;
  public int totalUnreadConversationCount;

}

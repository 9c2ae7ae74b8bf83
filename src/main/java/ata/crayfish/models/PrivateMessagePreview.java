package ata.crayfish.models;

/** Preview of the last conversation message between you and another user. */
public class PrivateMessagePreview  {
  public int user_id;
  public String username;
  public int unread_messages_count;
  /**
   * The newest message of the conversation. The unread count is kept separately.
   */
  public PrivateMessage preview;
}

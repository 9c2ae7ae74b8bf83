package ata.crayfish.models;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/** A historical conversation between you and another user. */
public class PrivateMessageRecentHistory extends Model {
  public int user_id;
  public int other_user_id;
  public String other_username;
  /**
   * Immutable, so replace the whole list rather than editing it.
   */
  public ImmutableList<PrivateMessage> messages;
  public int game_id;
}

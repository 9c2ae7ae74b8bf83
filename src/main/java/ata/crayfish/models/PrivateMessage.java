package ata.crayfish.models;

import ata.core.meta.Model;

/** A private message sent to and from user. */
public class PrivateMessage extends Model {
  public int id;
  public int from_user_id;
  public int to_user_id;
  public int message_type;
  public int game_id;
  public String message;
  /**
   * An int, like the other model timestamps here.
   */
  public int timestamp;
}

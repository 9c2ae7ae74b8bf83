/*
 * Holds a server notice: a type matched against the constants below, a timestamp, a raw data
 * string and optional parsed NoticeData. Equality and hash code both depend only on id, so two
 * notices with the same id count as one in sets and maps, whatever their other fields hold.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class Notice extends Model {
  public static final int MISC = 1;
  public static final int CHIPS_ACCEPTED = 29;
  public static final int CHIPS_RECEIVED = 28;
  public static final int COMMENT_LEFT = 7;
  public static final int REFERRAL_CODE_USED = 8;
  public static final int GIFT = 31;
  public static final int GROUP_ALERT = 10;
  public static final int FRIEND_JOIN = 27;
  public static final int FRIEND_COUNT = 30;
  public static final int GENERIC = 32;
  public static final int NEW_FRIEND = 12;
  public static final int NEW_FOLLOWER = 13;
  public static final int REWARD = 16;

  public int id;
  public int type;
  public int timestamp;
  public String data;

  public static class NoticeData extends Model {
    public String message;
    @JsonModel.Optional public Integer userId;
    @JsonModel.Optional public String username;
    @JsonModel.Optional public int groupId;
    @JsonModel.Optional public String groupName;

    @JsonModel.Optional public int itemType;
  }
  @JsonModel.Optional public NoticeData noticeData;

  @Override
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (o==this)
      return true;
    if( !(o instanceof Notice) )
      return false;

    Notice lhs = (Notice) o;
    return lhs.id == id;
  }

  @Override
  public int hashCode() {
    // Uses id directly, matching equals, so equal notices always share a hash.
    return id;
  }
}

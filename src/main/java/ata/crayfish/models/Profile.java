/*
 * Holds another user's profile as the viewer sees it: social counts, their relationship to the
 * viewer, balances and bests across games, achievements, and optional group, status and current
 * activity.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.crayfish.casino.models.UserGroupInfo;

import java.util.List;

/** Represents a user's profile from the perspective of another user. */
public class Profile extends GameUser {

  public final static int RELATIONSHIP_NONE = 0;
  public final static int RELATIONSHIP_FOLLOWING = 1;
  public final static int RELATIONSHIP_FOLLOWER = 2;
  public final static int RELATIONSHIP_FRIEND = 3;

  public boolean chipGiftSendingDisabled;
  public boolean commentsBlocked;
  public int numFriend;
  public int numFollowing;
  public int numFollower;
  /**
   * Expected to hold one of the RELATIONSHIP_ values, 0 to 3.
   */
  public int relationship;
  public String tier;

  public BankAccount profileBankAccount;
  public int slotLevel;
  public int slotWinningsBiggest;
  public int pokerWinningsBiggest;
  public long highestBalance;
  public int blackjackWinStreakLongest;
  public int isOnline;

  public List<UserAchievement> otherUserAchievements;

  @JsonModel.Optional public UserGroupInfo groupInfo;

  @JsonModel.Optional public String statusMessage;

  @JsonModel.Optional public int activityId;
  /**
   * Optional, so it may be absent from the payload and stay 0.
   */
  @JsonModel.Optional public int activityType;
  @JsonModel.Optional public int activitySubType;

  public final static int PROFILE_DEFAULT = 0;
  public final static int PROFILE_SLOTS = 1;
  public final static int PROFILE_POKER = 2;
}

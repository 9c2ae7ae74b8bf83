/*
 * Holds the signed-in user's changeable state on top of GameUser: slot progress, membership
 * expiry, group and happy-period data, bank account and achievements. Each of these has its own
 * update method and its own listener set, which is notified after the change. Server payloads are
 * merged in through updateFrom, which copies fields selectively and then calls each
 * OnDataChangeListener with this object. Listener sets are created on first add, so every notify
 * loop checks for null first. Membership state is measured against the application's current
 * server time, and a Timer notifies membership listeners again when the membership lapses.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.UserGroupInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/** Similar to {@link Profile}, but will contain more fields and has main user only attributes. */
public class LoginUser extends GameUser {
  /**
   * Not sent as JSON. A non-null value makes isPlaying true. setActivity notifies activity
   * listeners when it changes this field, but updateFrom changes it without notifying them.
   */
  @JsonModel.NotJson public GameActivity currentActivity = null;

  public static abstract class OnActivityChangeListener {
    public abstract void onChange(GameActivity currentActivity);
  }

  public interface OnDataChangeListener {
    void onChange(LoginUser profile);
  }

  public interface UserAchievementListener {
    void userAchievementUpdated(UserAchievement newUserAchievement, UserAchievement oldUserAchievement);
  }

  public boolean isPlaying() { return currentActivity != null; }

  /**
   * These listener sets stay null until the first add. As HashSets, they register the same
   * listener only once.
   */
  @JsonModel.NotJson private Set<OnActivityChangeListener> activityListeners;
  @JsonModel.NotJson private Set<OnDataChangeListener> listeners;
  @JsonModel.NotJson private Set<UserAchievementListener> userAchievementListeners;

  public int slotLevel;
  public int slotExperience;
  public int slotLevelEndExperience;
  public int slotLevelStartExperience;
  public long slotWinningsDaily;
  public long slotWinningsBiggest;

  @JsonModel.Optional public BankAccount bankAccount;
  @JsonModel.Optional public String message;
  @JsonModel.Optional public boolean onboarding = false;
  @JsonModel.Optional public long totalWinnings;
  public int membershipExpireTime;
  @JsonModel.NotJson private Timer membershipTimer;
  @JsonModel.NotJson private Set<MembershipUpdateListener> membershipUpdateListeners;
  public interface MembershipUpdateListener {
    void onMembershipUpdate();
  }

  public void addOnDataChangeListener(OnDataChangeListener l) {
    if (listeners == null) {
      listeners = new HashSet<OnDataChangeListener>();
    }
    listeners.add(l);
  }

  public void removeOnDataChangeListener(OnDataChangeListener l) {
    if (listeners != null) {
      listeners.remove(l);
    }
  }

  /**
   * Active only while the expiry is strictly later than server time, so an expiry equal to the
   * current time already counts as lapsed.
   */
  public boolean isMembershipActive() { return membershipExpireTime > CrayfishApplication.sharedApplication.getCurrentServerTime(); }

  /**
   * Above one day the result is whole days, rounded half up: 36 hours is 129600 s, plus 43200
   * gives 172800, divided by 86400 gives "2 DAYS". Exactly 86400 s is not above a day, so it shows
   * as "24:00:00". 3725 s shows as "1:02:05".
   */
  public String membershipExpireTimeString() {
    int membershipRemainingTime = membershipRemainingTimeSeconds();
    if (membershipRemainingTime <= 0) { return "0:00:00"; }
    else if (membershipRemainingTime > 24*60*60) {
      int nDays = (membershipRemainingTime+12*60*60)/60/60/24;
      return String.format("%d DAY%s", nDays, (nDays == 1) ? "" : "S");
    }
    else {
      return String.format("%d:%02d:%02d", membershipRemainingTime/60/60, (membershipRemainingTime/60)%60, membershipRemainingTime%60);
    }
  }

  public int membershipRemainingTimeSeconds() {
    // Clamped at zero, so callers never see a negative count after expiry.
    return Math.max(membershipExpireTime - CrayfishApplication.sharedApplication.getCurrentServerTime(), 0);
  }

  /**
   * Listeners are told about the new expiry at once. Any earlier timer is then cancelled, so at
   * most one expiry callback is pending. A new timer is started only if time remains, and it
   * notifies the same listeners again on the Timer's own thread when the membership runs out.
   */
  public void updateMembership(int membershipExpireTime) {
    this.membershipExpireTime = membershipExpireTime;
    if (membershipUpdateListeners != null) {
      for (MembershipUpdateListener l : membershipUpdateListeners) {
        l.onMembershipUpdate();
      }
    }
    if (membershipTimer != null) {
      membershipTimer.cancel();
    }
    if (membershipRemainingTimeSeconds() > 0) {
      membershipTimer = new Timer();
      membershipTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (membershipUpdateListeners != null) {
            for (MembershipUpdateListener l : membershipUpdateListeners) {
              l.onMembershipUpdate();
            }
          }
        }
      }, membershipRemainingTimeSeconds()*1000L);
    }
  }

  public interface GroupUpdateListener {
    void notifyUserGroupUpdated();
    void notifyUserHappyPeriodUpdated();
  }
  @JsonModel.Optional public UserGroupInfo groupInfo;
  @JsonModel.NotJson private Set<GroupUpdateListener> groupUpdateListeners;
  @JsonModel.NotJson public HappyPeriod happyPeriod;
  /**
   * newGroupInfo must not be null, because its groupId is read first. A groupId of 0 means no
   * group: the stored info and the happy period are both cleared, and happy-period listeners are
   * not called for that.
   */
  public void updateGroup(UserGroupInfo newGroupInfo) {
    if (newGroupInfo.groupId == 0) {
      happyPeriod = null;
      newGroupInfo = null;
    }
    // Listeners are skipped only when both the old and the new info are null. Replacing info with
    // identical info still notifies them.
    if (groupInfo != null || newGroupInfo != null) {
      groupInfo = newGroupInfo;
      if (groupUpdateListeners != null) {
        for (GroupUpdateListener l : groupUpdateListeners) {
          l.notifyUserGroupUpdated();
        }
      }
    }
  }

  public void updateHappyPeriod(HappyPeriod newHappyPeriod) {
    // A null argument skips this membership check and goes on to clear the stored happy period.
    if (newHappyPeriod != null && !isNonPendingMemberOfGroup(newHappyPeriod.groupId)) {
      // ignore happy periods of groups the user is not a full member of
      return;
    }
    // Listeners fire only when HappyPeriod.equals reports a real change.
    if (HappyPeriod.equals(happyPeriod, newHappyPeriod)) { return; }
    this.happyPeriod = newHappyPeriod;
    if (groupUpdateListeners != null) {
      for (GroupUpdateListener l : groupUpdateListeners) {
        l.notifyUserHappyPeriodUpdated();
      }
    }
  }

  public boolean isNonPendingMemberOfUserGroup() {
    // only roles 3 and 1 count as full membership
    if (groupInfo != null && (groupInfo.role == 3 || groupInfo.role == 1)) {
      return true;
    }
    return false;
  }

  /**
   * Like isNonPendingMemberOfUserGroup, but also requires that the stored group matches groupId.
   */
  public boolean isNonPendingMemberOfGroup(int groupId) {
    if (groupInfo != null && groupInfo.groupId == groupId && (groupInfo.role == 3 || groupInfo.role == 1)) {
      return true;
    }
    return false;
  }

  public boolean isHappyHourActive() {
    // Needs full membership, a stored happy period and that period's own isActive check, all three
    // at once.
    if (isNonPendingMemberOfUserGroup() && happyPeriod != null && happyPeriod.isActive()) {
      return true;
    }
    return false;
  }

  public boolean bundleAvailable;
  public HashMap<Integer, UserAchievement> userAchievements;
  @JsonModel.Optional public int value;

  /**
   * Treats the source as a server payload.
   */
  public void updateFrom(LoginUser newProfile) {
    updateFrom(newProfile, true);
  }
  /**
   * With fromServer true, the userId must match or IllegalArgumentException is thrown. Null or
   * zero fields are treated as absent and keep their current values. With fromServer false, the
   * userId is adopted and every field is overwritten. Listeners are called once, after all fields
   * are set.
   */
  public void updateFrom(LoginUser newProfile, boolean fromServer) {
    if (fromServer && userId != newProfile.userId) {
      throw new IllegalArgumentException();
    }
    if (!fromServer) {
      userId = newProfile.userId;
    }
    username = newProfile.username;
    // Same rule for each optional field below: a null from the server leaves the current value,
    // while a local update copies it even when null.
    if (newProfile.uniqueUsername != null || !fromServer) {
      uniqueUsername = newProfile.uniqueUsername;
    }
    level = newProfile.level;
    stack = newProfile.stack;
    isOnline = newProfile.isOnline;
    if (newProfile.gift != null || !fromServer) {
      gift = newProfile.gift;
    }
    if (newProfile.message != null || !fromServer) {
      message = newProfile.message;
    }
    value = newProfile.value;
    totalWinnings = newProfile.totalWinnings;
    if (newProfile.groupInfo != null || !fromServer) {
      groupInfo = newProfile.groupInfo;
    }
    // Merges into the existing account; a null account is ignored in both modes.
    updateBankAccount(newProfile.bankAccount);
    // Entries are merged by id, so achievements missing from the payload stay in the map.
    updateUserAchievements(newProfile.userAchievements != null ? newProfile.userAchievements.values() : null);
    onboarding = newProfile.onboarding;
    bundleAvailable = newProfile.bundleAvailable;
    if (newProfile.currentActivity != null || !fromServer) {
      currentActivity = newProfile.currentActivity;
    }

    // A zero slot value from the server is taken as missing, so stored slot progress is not reset
    // to zero.
    if (newProfile.slotLevel != 0 || !fromServer) {
      slotLevel = newProfile.slotLevel;
    }
    if (newProfile.slotExperience != 0 || !fromServer) {
      slotExperience = newProfile.slotExperience;
    }
    if (newProfile.slotLevelEndExperience != 0 || !fromServer) {
      slotLevelEndExperience = newProfile.slotLevelEndExperience;
    }
    if (newProfile.slotLevelStartExperience != 0 || !fromServer) {
      slotLevelStartExperience = newProfile.slotLevelStartExperience;
    }
    // From the server, winnings only go up: with 500 stored, a payload of 300 keeps 500. A local
    // update with 300 sets 300.
    if (newProfile.slotWinningsDaily > slotWinningsDaily || !fromServer) {
      slotWinningsDaily = newProfile.slotWinningsDaily;
    }
    if (newProfile.slotWinningsBiggest > slotWinningsBiggest || !fromServer) {
      slotWinningsBiggest = newProfile.slotWinningsBiggest;
    }
    if (listeners != null) {
      for (OnDataChangeListener l : listeners) {
        l.onChange(this);
      }
    }
  }

  /**
   * The first non-null account becomes the stored object. Later accounts are copied into that same
   * instance, so code holding the reference sees the new values.
   */
  public void updateBankAccount(BankAccount newBankAccount) {
    if (newBankAccount == null) {
      return;
    } else if (bankAccount == null) {
      bankAccount = newBankAccount;
    } else {
      bankAccount.updateFrom(newBankAccount);
    }
  }

  /**
   * The first call creates the map and notifies no one, which treats it as the initial load. Later
   * calls notify each listener once per entry, passing the previous entry, or null for a new id,
   * even when nothing changed. Entries are only added or replaced, never removed.
   */
  public void updateUserAchievements(Collection<UserAchievement> newUserAchievements) {
    boolean notify = true;
    if (userAchievements == null) {
      userAchievements = new HashMap<Integer, UserAchievement>();
      notify = false;
    }
    if (newUserAchievements != null) {
      for (UserAchievement userAchievement : newUserAchievements) {
        UserAchievement oldUserAchievement = userAchievements.get(userAchievement.id);
        userAchievements.put(userAchievement.id, userAchievement);
        if (userAchievementListeners != null && notify) {
          for (UserAchievementListener l : userAchievementListeners) {
            l.userAchievementUpdated(userAchievement, oldUserAchievement);
          }
        }
      }
    }
  }

  /**
   * Counts an achievement once when its tech-tree set exists, has type 2 and is active, and its
   * level is above collectedLevel. For example, level 3 with collectedLevel 1 adds 1, not 2.
   */
  public int getCollectableAchievementsCount() {
    int collectableAchievementCount = 0;
    if (userAchievements != null) {
      for (UserAchievement userAchievement : userAchievements.values()) {
        AchievementSet achievementSet = CasinoApplication.sharedApplication.techTree.getAchievementSet(userAchievement.id);
        if (achievementSet != null && achievementSet.type == 2 && achievementSet.active) {
          if (userAchievement.level > userAchievement.collectedLevel) {
            collectableAchievementCount++;
          }
        }
      }
    }
    return collectableAchievementCount;
  }

  public void addOnActivityChangeListener(OnActivityChangeListener onActivityChangeListener) {
    if (activityListeners == null) {
      activityListeners = new HashSet<OnActivityChangeListener>();
    }
    activityListeners.add(onActivityChangeListener);
  }


  public void removeOnActivityChangeListener(OnActivityChangeListener onActivityChangeListener) {
    if (activityListeners != null) {
      activityListeners.remove(onActivityChangeListener);
    }
  }

  public void addMembershipUpdateListener(MembershipUpdateListener l) {
    if (membershipUpdateListeners == null) {
      membershipUpdateListeners = new HashSet<MembershipUpdateListener>();
    }
    membershipUpdateListeners.add(l);
  }

  public void removeMembershipUpdateListener(MembershipUpdateListener l) {
    if (membershipUpdateListeners != null) {
      membershipUpdateListeners.remove(l);
    }
  }

  public void addUserAchievementListener(UserAchievementListener l) {
    if (userAchievementListeners == null) {
      userAchievementListeners = new HashSet<UserAchievementListener>();
    }
    userAchievementListeners.add(l);
  }

  public void removeUserAchievementListener(UserAchievementListener l) {
    if (userAchievementListeners != null) {
      userAchievementListeners.remove(l);
    }
  }

  public void addGroupUpdateListener(GroupUpdateListener l) {
    if (groupUpdateListeners == null) {
      groupUpdateListeners = new HashSet<GroupUpdateListener>();
    }
    groupUpdateListeners.add(l);
  }

  public void removeGroupUpdateListener(GroupUpdateListener l) {
    if (groupUpdateListeners != null) {
      groupUpdateListeners.remove(l);
    }
  }

  /**
   * Listeners receive the new value even when it is null, which ends isPlaying.
   */
  public void setActivity(GameActivity newActivity) {
    currentActivity = newActivity;
    if (activityListeners != null) {
      for (OnActivityChangeListener listener : activityListeners) {
        listener.onChange(newActivity);
      }
    }
  }

  public boolean hasUserAchievement(int achievementId) {
    return hasUserAchievement(achievementId, 1);
  }

  /**
   * Needs userAchievements to have been created by updateUserAchievements. Returns true when the
   * stored level is at least minLevel, so the one-argument form asks for level 1 or higher.
   */
  public boolean hasUserAchievement(int achievementId, int minLevel) {
    UserAchievement userAchievement = userAchievements.get(achievementId);
    if (userAchievement == null || userAchievement.level < minLevel) {
      return false;
    }
    return true;
  }

  public UserAchievement getUserAchievement(int achievementId) {
    // Returns null for an id that is not stored.
    return userAchievements.get(achievementId);
  }

}

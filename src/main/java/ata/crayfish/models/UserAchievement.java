package ata.crayfish.models;

import ata.core.meta.Model;

/** A model of an individual user's achievement data. */
public class UserAchievement extends Model {
  public int id;
  public int level;
  public long progress;
  public int lastUpdated;
  /**
   * When this is below level, the achievement counts as collectable in
   * getCollectableAchievementsCount.
   */
  public int collectedLevel;
}

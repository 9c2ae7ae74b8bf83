/*
 * Describes a poker table setup: buy-in range, minimum bet, seat count, the achievement and level
 * that unlock it, and display flags. It is Serializable with a fixed serialVersionUID.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class PokerRuleSet extends Model implements Serializable  {
  private static final long serialVersionUID = 43L;

  @JsonModel.Optional public int id;

  public long minBuyIn;
  public long maxBuyIn;
  public int minBet;

  public int unlockAchievementId;
  public int unlockAchievementLevel;

  public int discoverability;
  public boolean active;
  @JsonModel.Optional public String description;

  public int seatCount;

  public boolean tournament;
  
  public boolean comingSoon;
}

/*
 * Describes one achievement: its id and texts, a type code, a maximum level, and per-level maps of
 * requirements, rewards, descriptions and client data keyed by level number. The getters each look
 * up one level in one of those maps and return null when nothing is stored for that level.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public class AchievementSet extends Model implements Serializable {
	private static final long serialVersionUID = 43L;
	
	/**
	 * Values for the type field.
	 */
	public static final int ACHIEVEMENT_TYPE_LEVELS = 0;
	public static final int ACHIEVEMENT_TYPE_UNLOCKS = 1;
	public static final int ACHIEVEMENT_TYPE_REWARD = 2;
	
	/**
	 * Extra data for one level; every field is optional and may stay null.
	 */
	public static class LevelClientData extends Model implements Serializable {
		private static final long serialVersionUID = 43L;
		
		@JsonModel.Optional
		public Integer unlockSlotLevel;
		@JsonModel.Optional
		public Integer purchasePrice;
		@JsonModel.Optional
		public String imageName;
	}
	
	
	// json members
	public int id;
	public String name;
	public String caption;
	public String description;
	public int type;
	public int maxLevel;
	public ImmutableMap<Integer, Long> levelRequirements;
	public ImmutableMap<Integer, Integer> levelRewards;
	public ImmutableMap<Integer, String> levelDescriptions;
	public ImmutableMap<Integer, LevelClientData> levelClientData;
	
	public int sortRank;
	
	public boolean active;
	
	
	/**
	 * Returns null both when no reward map is set and when the level has no entry, e.g.
	 * getReward(3) on a map holding only levels 1 and 2.
	 */
	public Integer getReward(int level) {
		if (levelRewards != null) {
			return levelRewards.get(level);
		}
		
		return null;
	}
	
	/**
	 * Looks up the unlockSlotLevel of the client data for an achievement level.
	 * @param level The achievement level to check
	 * @return The unlockSlotLevel of that level, or null if none is set.
	 */
	public Integer getUnlockSlotLevel(int level) {
		// Precondition: levelClientData must be set, or containsKey throws a NullPointerException;
		// getPurchasePrice below needs the same.
		if (levelClientData.containsKey(level)) {
			Integer unlockSlotLevel = levelClientData.get(level).unlockSlotLevel;
			if (unlockSlotLevel != null) {
				return unlockSlotLevel;
			}
		}
		return null;
	}
	
	public Integer getPurchasePrice(int level) {
		if (levelClientData.containsKey(level)) {
			Integer purchasePrice = levelClientData.get(level).purchasePrice;
			if (purchasePrice != null) {
				return purchasePrice;
			}
		}
		return null;
	}
}

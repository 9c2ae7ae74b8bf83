/*
 * Merges a user's progress on one achievement with that achievement's description into a single
 * object, and orders such objects by sortRank. Either source may be null, and its fields then keep
 * their Java defaults.
 */
package ata.crayfish.casino.models;

import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableMap;

public class RewardAchievement implements Comparable<RewardAchievement> {
	
	public int minRequiredAssetVersion;
	
	// user achievement data
	public int level;
	public int collectedLevel;
	public long progress;
	
	// asset achievement data
	public int id;
	public String name;
	public String caption;
	public String description;
	public int maxLevel;
	public ImmutableMap<Integer, Long> levelRequirements;
	public ImmutableMap<Integer, Integer> levelRewards;
	public ImmutableMap<Integer, String> levelDescriptions;
	public ImmutableMap<Integer, AchievementSet.LevelClientData> levelClientData;
	
	public int sortRank;
	
	public boolean active;
	
	public RewardAchievement(AchievementSet achievementInfo, UserAchievement userAchievement){

		// Without user data the progress fields are zero; level keeps its default of 0 as well.
		if (userAchievement != null) {
			this.level = userAchievement.level;
			this.collectedLevel = userAchievement.collectedLevel;
			this.progress = userAchievement.progress;
		}
		else {
			this.collectedLevel = 0;
			this.progress = 0L;
		}
		
		// Without achievement info, id and the counts stay 0, active stays false, and the texts
		// and maps stay null, so readers of the maps must handle null.
		if (achievementInfo != null) {
			id = achievementInfo.id;
			name = achievementInfo.name;
			caption = achievementInfo.caption;
			description = achievementInfo.description;
			active = achievementInfo.active;
			// These maps are the same instances held by the AchievementSet, not copies.
			levelRewards = achievementInfo.levelRewards;
			levelRequirements = achievementInfo.levelRequirements;
			levelDescriptions = achievementInfo.levelDescriptions;
			levelClientData = achievementInfo.levelClientData;
			sortRank = achievementInfo.sortRank;
			maxLevel = achievementInfo.maxLevel;
		}
	}
	
	/**
	 * Ascending by sortRank: ranks 2 and 5 give -1, so rank 2 sorts first; equal ranks compare as
	 * 0 whatever the other fields hold.
	 */
	@Override
	public int compareTo(RewardAchievement another) {
		if (this.sortRank < another.sortRank) {
			return -1;
		} else if (this.sortRank > another.sortRank) {
			return 1;
		}
		return 0;
	}
}

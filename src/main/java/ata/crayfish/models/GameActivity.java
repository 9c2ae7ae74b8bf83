/*
 * An activity entry whose identity is the triple of id, type and subtype. equals and hashCode use
 * only those three, so createActivity can build a key that matches a loaded activity in a set or
 * map. isActive compares the optional start time with local time.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;

import com.google.common.collect.ImmutableList;

public class GameActivity extends Model {
	
	public static final int USER_ACTIVITY = 3;
	
	public int activityId;
	public int activityType;
	public int activitySubType;
	
	@JsonModel.Optional
	public int source;
	
	@JsonModel.Optional
	public ActivityData data;
	
	/**
	 * Compares the top-level source, not data.source.
	 */
	public boolean isType(int source){
		return this.source == source;
	}
	
	/**
	 * Without data there is no start time, so the activity counts as active. Example: startTime
	 * 500 at local time 499 is inactive until 500.
	 */
	public boolean isActive(){
		if(data == null){
			return true;
		}
		
		return (data.startTime <= Utility.getLocalTime());
	}
	
	public static class ActivityData extends Model{
		public int source;
		public ActivityDetails details;
		public String title;
		public String subtitle;
		public long startTime;
	}
	
	public static class ActivityDetails extends Model{
		public ImmutableList<Integer> known_users;
		public ImmutableList<GameUser> users;
	}
	
	@Override
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		
		if(o==this){
			return true;
		}
		
		if(!(o instanceof GameActivity)){
			return false;
		}
		
		GameActivity activity = (GameActivity) o;
		
		return (activity.activityId == activityId
				&& activity.activitySubType == activitySubType
				&& activity.activityType == activityType);
	}
	
	@Override
	public int hashCode(){
		// Combines the same three fields equals uses, with multiplier 31. Example: id 1, subtype
		// 2, type 3 gives (1*31+2)*31+3 = 1026.
		int result = activityId;
		result = 31 * result + activitySubType;
		result = 31 * result + activityType;
		return result;
	}
	
	public static GameActivity createActivity(int activityType, int activitySubType, int activityId){
		GameActivity activity = new GameActivity();
		activity.activityType = activityType;
		activity.activitySubType = activitySubType;
		activity.activityId = activityId;
		
		return activity;
	}

}

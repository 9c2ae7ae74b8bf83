/*
 * A GameUser with friend-specific data: optional activity descriptors, a nested ActivityData, a
 * slot level and chip-gift flags.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class Friend extends GameUser {
	
	@JsonModel.Optional
	public boolean bidirectional;
	
	@JsonModel.Optional
	public int activityId;
	
	@JsonModel.Optional
	public int activitySubType;
	
	@JsonModel.Optional
	public int activityKey;	
	
	@JsonModel.Optional
	public int activityType;
	
	@JsonModel.Optional
	public ActivityData activityData;
	
	public int slotLevel;
	public boolean chipGiftSendingDisabled;
	public boolean chipGiftReceived;
	public boolean chipGiftReceivedRecently;
	
	/**
	 * Separate from GameActivity.ActivityData: this one has a seated count and join flag but no
	 * start time or details.
	 */
	public static class ActivityData extends Model{
		public String title;
		public int seated;
		public boolean join;
	}

}

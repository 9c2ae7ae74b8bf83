/*
 * Models a timed multiplier period for a group; its start and end times are compared against the
 * application's current server time.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.crayfish.casino.CasinoApplication;

public class HappyPeriod extends Model {

	public static int defaultMultiplier;
	
	
	// json members
	public int groupId;
	public int startTime;
	public int endTime;
	public int multiplier;
	public int starterUserId;

	
	/**
	 * The window is half-open: with startTime 100 and endTime 200, server times 100 to 199 are
	 * active and 200 is not.
	 */
	public boolean isActive() {
		CasinoApplication theApp = CasinoApplication.sharedApplication;
		int serverTime = theApp.getCurrentServerTime();
		return ((serverTime < endTime) && (startTime <= serverTime));
	}

	@Override
	public boolean equals(Object o) {
	  if (o == null) return false;
	  if (o == this) return true;
	  if (!(o instanceof HappyPeriod)) return false;
	  HappyPeriod otherHP = (HappyPeriod)o;
	  return ((otherHP.groupId == this.groupId) && (otherHP.startTime == this.startTime) && (otherHP.endTime == this.endTime) 
			  && (otherHP.multiplier == this.multiplier) && (otherHP.starterUserId == this.starterUserId));
	}
	
	/**
	 * Mixes only fields that equals compares, so equal objects hash alike; the product may
	 * overflow, which only wraps the value.
	 */
	@Override
	public int hashCode(){
		return (groupId * 37) + (startTime * endTime * multiplier);
	}
	
	/**
	 * Null-tolerant comparison: two nulls are equal, and a null against a non-null is not.
	 */
	public static boolean equals(HappyPeriod hp1, HappyPeriod hp2) {
		if (hp1 == null) {
			return (hp2 == null);
		}
		return hp1.equals(hp2);
	}
	
	/**
	 * Goes negative once the server time passes endTime.
	 */
	public int remainingTime() {
		return (endTime - CasinoApplication.sharedApplication.getCurrentServerTime());
	}
	
}

/*
 * Describes one inbox reward: id, texts, award date, balance and points amounts, extra JSON data,
 * a collected flag and a reward type.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

import org.json.JSONObject;

public class RewardInbox extends Model {
	
	// json members
	public int id;
	public String title;
	public String description;
	public long awardDate;
	public long balance;
	public long points;
	public JSONObject data;
	
	public boolean collected;
	public  int rewardType;
}

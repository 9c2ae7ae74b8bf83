/*
 * Describes one bet amount, whether it is active, and the achievement id and level that unlock it.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class BetLevel extends Model implements Serializable {

	// json members
	@JsonModel.Optional
	public int id;
	public int betAmount;
	public boolean active;
	public int unlockAchievementId;
	public int unlockAchievementLevel;
}

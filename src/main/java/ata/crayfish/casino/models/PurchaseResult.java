/*
 * Holds optional purchase outcomes: a maximum bonus, a happy period and a bonus game name.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class PurchaseResult extends Model {

	// json members
	@JsonModel.Optional
	public int maxBonus;
	
	@JsonModel.Optional
	public HappyPeriod happyPeriod;
	
	@JsonModel.Optional
	public String bonusGame;
	
}

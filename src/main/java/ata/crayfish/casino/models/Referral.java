/*
 * Holds an optional referrer and referral code, plus the balance and points rewards for the
 * referral.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.models.SimpleUser;

public class Referral extends Model {
	
	// json members
	@JsonModel.Optional
	public SimpleUser referrer;
	
	@JsonModel.Optional
	public String referralCode;
	
	public int referralBalanceReward;
	
	public int referralPointsReward;
}

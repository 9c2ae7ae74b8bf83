/*
 * Holds a referring user's id and username together with the referral code.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

public class FacebookReferrer extends Model {

	
	// json members
	public int referrerUserId;
	public String referralCode;
	public String referrerUsername;
}

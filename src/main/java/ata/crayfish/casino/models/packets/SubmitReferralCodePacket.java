/*
 * Carries the referring user returned after a referral code is submitted.
 */
package ata.crayfish.casino.models.packets;

import ata.core.meta.Model;
import ata.crayfish.models.SimpleUser;

public class SubmitReferralCodePacket extends Model {
	public SimpleUser referrer;
}

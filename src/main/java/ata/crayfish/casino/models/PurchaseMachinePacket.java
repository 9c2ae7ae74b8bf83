/*
 * Carries the updated bank account and user achievements as one model, with the same fields as
 * AchievementPacket.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.UserAchievement;

import java.util.List;

public class PurchaseMachinePacket extends Model {
	
	// json members
	public BankAccount bankAccount;

	public List<UserAchievement> userAchievements;
}

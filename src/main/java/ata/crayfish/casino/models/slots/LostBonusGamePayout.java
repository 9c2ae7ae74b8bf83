/*
 * Pairs an int win amount for a lost bonus game with the resulting bank account.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.crayfish.models.BankAccount;

public class LostBonusGamePayout extends Model {
	public int winAmount;
	public BankAccount bankAccount;
}

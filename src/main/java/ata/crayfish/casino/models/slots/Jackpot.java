/*
 * Holds a jackpot's current value together with an integer rate.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

public class Jackpot extends Model {
	public long value;
	public int rate;
}

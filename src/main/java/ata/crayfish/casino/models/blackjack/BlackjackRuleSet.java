/*
 * Holds one blackjack table's rules as public fields (minimum bet, buy-in range, seat count,
 * allowed bet denominations and display flags). Each field is returned unchanged by the matching
 * getter of the blackjack rule-set interface. Because the class is Serializable, instances can
 * also go through Java serialization.
 */
package ata.crayfish.casino.models.blackjack;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;

public class BlackjackRuleSet extends Model implements Serializable, ata.crayfish.casino.interfaces.blackjack.BlackjackRuleSet {
	/**
	 * A fixed serialization version; changing it makes streams written with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 43l;
	
	/**
	 * The only field here marked JsonModel.Optional; as a primitive, an unset id stays 0.
	 */
	public @JsonModel.Optional int id;
	public int discoverability;
	public boolean active;
	public boolean comingSoon;
	public boolean luckyLadies;
	public int minBet;
	public long minBuyIn;
	public long maxBuyIn;
	public int seatCount;
	public ImmutableList<Integer> betDenominations;
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public boolean isComingSoon() {
		return comingSoon;
	}
	
	@Override
	public boolean isLuckyLadies() {
		return luckyLadies;
	}
	
	@Override
	public int getMinBet() {
		return minBet;
	}
	
	@Override
	public long getMaxBuyIn() {
		return maxBuyIn;
	}
	
	@Override
	public long getMinBuyIn() {
		return minBuyIn;
	}
	
	@Override
	public ImmutableList<Integer> getBetDenominations() {
		// Returns the stored list itself; being an ImmutableList, callers cannot modify it.
		return betDenominations;
	}
	
	@Override
	public int getDiscoverability() {
		return discoverability;
	}
	
	@Override
	public int getSeatCount() {
		return seatCount;
	}
}

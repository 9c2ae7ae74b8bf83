package ata.crayfish.casino.interfaces.blackjack;

import com.google.common.collect.ImmutableList;

/**
 * Bets are int while buy-ins are long, so buy-in limits can go beyond the int range used for bets.
 */
public abstract interface BlackjackRuleSet {

    /** Number of player seats at the table */
    public abstract int getSeatCount();

    /** Minimum bet **/
    public abstract int getMinBet();

    /** Denominations of the betting chips **/
    public abstract ImmutableList<Integer> getBetDenominations();

    /** Minimum buy-in **/
    public abstract long getMinBuyIn();

    /** Maximum buy-in **/
    public abstract long getMaxBuyIn();

    /**
     * The rule set id. Whether the rule set is listed or playable is set by isActive and
     * isComingSoon, not by the id.
     */
    public abstract int getId();

    /** If comingSoon is true user can see it in the rule sets list but
     * can not play this rule set.
     */
    public boolean isComingSoon();

    /** Decides if this rule set is returned to user or not.
     */
    public abstract boolean isActive();


    /** If this flag is true table have to support lucky ladies feature.
     **/
    public boolean isLuckyLadies();
    
    public int getDiscoverability();
}

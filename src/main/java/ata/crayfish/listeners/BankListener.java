/*
 * Callback that receives the new balance or points value when either one changes.
 */
package ata.crayfish.listeners;

public interface BankListener {

    public void onBalanceChanged(long balance);

    public void onPointsChanged(long points);
}

/*
 * Callback that receives a new selected count as a plain int.
 */
package ata.crayfish.casino.listeners;

public interface InviteAdapterListener {
    void updateSelectedCount(int count);
}

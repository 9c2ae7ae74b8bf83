/*
 * Callback that receives the new follower count when it changes.
 */
package ata.crayfish.listeners;

public interface FollowerListener {

    public void onFollowerChanged(int followerCount);
}

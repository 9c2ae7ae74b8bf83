/*
 * Callback set for notifications: incoming notices, batches of transient notices, and new counts
 * for unread conversations, unread notices, the reward inbox, group join requests, followers and
 * free chips.
 */
package ata.crayfish.listeners;

import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import java.util.List;

public interface NotificationListener {
    public void onTransientNoticeReceived(List<TransientNotice> notice);
    public void onNoticeReceived(Notice notice);
    public void onUnreadConversationCountChanged(int unreadMessageCount);
    public void onNoticeUnreadCountChanged(int unreadNoticeCount);
    public void onRewardInboxCountChanged(int count);
    public void onGroupJoinRequestCountChanged(int count);
    public void onFollowersCountChanged(final int numFollowers);
    public void onFreeChipsCountChanged(int count);
}

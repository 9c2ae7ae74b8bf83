package ata.crayfish.casino.managers;

import android.os.Bundle;
import android.preference.PreferenceManager;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.packets.PacketPollNotices;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.private_message.Conversation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// Polls the server for notices, keeps count of unread items and notifies the registered listeners
public class NoticeManager extends BaseRemoteManager {
    private static final String TAG = NoticeManager.class.getName();
    private static Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CasinoApplication.sharedApplication.noticeManager.poll();
        }
    };

    public NoticeManager(Client client) {
        super(client);
    }

    public void getNotices(Integer notices_last_id,
                    Integer transient_notices_last_id,
                    RemoteClient.Callback<PacketPollNotices> callback) {
        Bundle params = new Bundle();
        if (notices_last_id != null) {
            params.putInt("notices_last_id", notices_last_id);
        }
        if (transient_notices_last_id != null) {
            params.putInt("transient_notices_last_id", transient_notices_last_id);
        }
        client.performRemoteCall("game/poll/notices", params, new ModelCallback<PacketPollNotices>(callback, PacketPollNotices.class));
    }

    public void setNoticeLastViewedId(int id,
            RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("last_viewed_id", id);
        client.performRemoteCall("game/message/set_notices_last_viewed_id/", params, callback);
    }

    private ScheduledFuture<?> pollFuture;

    private Integer notices_last_id;
    private Integer transient_notices_last_id;

    private int unreadCounversationCount = 0;
    private int freeChipsCount = 0;
    private int rewardInboxCount = 0;
    private int notices_ping_rate = 20;
    private int followersCount = 0;
    private int groupJoinRequestCount = 0;

    private RemoteClient.Callback<PacketPollNotices> pollNotificationsCallback =
            new RemoteClient.Callback<PacketPollNotices>() {
                @Override
                public void onSuccess(PacketPollNotices packet)
                        throws RemoteClient.FriendlyException {
                    DebugLog.d(TAG, "Successfully polled notices: " + packet.toString());

                    // Update the counts reported by the server; chipGiftCount takes precedence
                    if (packet.chipGiftCount != null) {
                        updateChipsCount(packet.chipGiftCount);
                    } else if (packet.freeChipsCount != null) {
                        updateChipsCount(packet.freeChipsCount);
                    }

                    if (packet.rewardInboxCount != null) {
                        updateRewardInboxCount(packet.rewardInboxCount);
                    }

                    if (packet.groupJoinRequests != null) {
                        updateGroupJoinRequestCount(packet.groupJoinRequests);
                    }

                    if(packet.followersCount != null) {
                        updateFollowersCount(packet.followersCount);
                    }
                    
                    if ( packet.unreadConversationCount != null) {
                        updateUnreadConversationCount(packet.unreadConversationCount);
                    }

                    if (packet.notices.size() > 0) {
                        // new notif id server is using for polling
                        notices_last_id = packet.notices.get(packet.notices.size() - 1).id;

                        // Ignore notices with ids we have already received
                        int last_known_notice_id = notices.size() > 0 ?
                                notices.get(notices.size() - 1).id : 0;

                        // Precreate all structures of model type Notice.NoticeData
                        for (Notice notice: packet.notices) {
                            try {
                                notice.noticeData = Model.create(Notice.NoticeData.class,
                                        new JSONObject(notice.data));
                            } catch (JSONException e) {
                                // no real data in this packet
                                notice.noticeData = new Notice.NoticeData();
                                notice.noticeData.message = notice.data;
                            }
                        }

                        for (Notice notice: packet.notices) {
                            if (notice.id > last_known_notice_id && ( // id is new
                                        (notice.type >= 7 && notice.type <= 8)
                                        || (notice.type >= 27 && notice.type <= 32)
                                        || notice.type == 13
                                        || notice.type == 12
                                        || notice.type == 16
                                        || notice.type == 10)) {
                                notices.add(notice);
                            }
                        }

                        if (packet.notices.size() > 0) {
                            // notices_last_seen_id is the id of the last seen notice by client,
                            // stored locally and defaults to the value 0.
                            int last_seen_id;
                            if (notices_last_seen_id == null) {
                                last_seen_id = 0;
                            } else {
                                last_seen_id = notices_last_seen_id.intValue();
                            }

                            Notice most_recent_notice = packet.notices.get(
                                    packet.notices.size() - 1);

                            for (NotificationListener listener : notificationListeners) {
                                // Updated newest notice
                                listener.onNoticeReceived(most_recent_notice);
                                // Notices_last_id is last_id of notice on the server
                                listener.onNoticeUnreadCountChanged(
                                        Math.max(notices_last_id.intValue() - last_seen_id, 0));
                            }
                        }
                    }

                    List<TransientNotice> transientNoticesToShow =
                            new ArrayList<TransientNotice>();

                    Integer potential_transient_last_id = transient_notices_last_id;
                    long current_server_time =
                            ATAApplication.sharedApplication.getCurrentServerTime();

                    // skip old transient notices
                    // transient_notices_last_id is the id of the latest notice received, it changes
                    // over time and gets updated at the end of each call
                    for (TransientNotice tn : packet.transientNotices) {
                        if (potential_transient_last_id == null || tn.id > potential_transient_last_id) {
                            potential_transient_last_id = tn.id;
                        }

                        // only show transient notices that are at most 40 seconds old
                        boolean should_show_this_notice = (current_server_time - tn.timestamp <= 40);

                        if ((transient_notices_last_id == null
                                || tn.id > transient_notices_last_id) && should_show_this_notice) {
                            transientNoticesToShow.add(tn);
                        }
                    }

                    transient_notices_last_id = potential_transient_last_id;

                    if (transientNoticesToShow.size() > 0) {
                        for (NotificationListener listener : notificationListeners) {
                            listener.onTransientNoticeReceived(new ArrayList<TransientNotice>(transientNoticesToShow));
                        }
                    }

                    // Poll again after notices_ping_rate seconds
                    pollFuture = ATAApplication.WORKERS.schedule(pollTask,
                            notices_ping_rate, TimeUnit.SECONDS);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    DebugLog.e(TAG, "Failed to poll notifications: " +
                            failure.friendlyMessage.toString());

                    // Keep polling even after a failed request
                    pollFuture = ATAApplication.WORKERS.schedule(pollTask,
                            notices_ping_rate, TimeUnit.SECONDS);
                }
            };

    private Set<NotificationListener> notificationListeners = new HashSet<NotificationListener>();
    private List<Notice> notices = new ArrayList<Notice>();

    private Integer notices_last_seen_id = PreferenceManager.
            getDefaultSharedPreferences(ATAApplication.sharedApplication).
            getInt("notification_last_viewed_id", 0);

    public Integer getNoticesLastId() {
        return notices_last_id;
    }

    public ArrayList<Notice> getNotices() {
        return new ArrayList<Notice>(notices);
    }

    public void addNotificationListener(NotificationListener listener) {
        if (notificationListeners == null) {
            notificationListeners = new HashSet<NotificationListener>();
        }
        notificationListeners.add(listener);
    }

    public void removeNotificationListener(NotificationListener listener) {
        if (notificationListeners != null) {
            notificationListeners.remove(listener);
        }
    }

    public void pausePoll() {
        if (pollFuture != null && !pollFuture.isCancelled()) {
            pollFuture.cancel(true);
        }
    }

    public void resumePoll(int poll_rate) {
        notices_ping_rate = poll_rate;
        if (pollFuture == null || pollFuture.isCancelled()) {
            pollFuture = ATAApplication.WORKERS.schedule(pollTask, 0,
                    TimeUnit.SECONDS);
        }
    }

    public boolean isPolling() {
        return pollFuture != null && !pollFuture.isCancelled();
    }

    private void poll() {
        getNotices(notices_last_id, transient_notices_last_id,
                pollNotificationsCallback);
    }

    // Marks all notices as seen
    public void setNoticesRead() {
        if (notices_last_id != null &&
                (notices_last_seen_id == null ||
                        notices_last_id > notices_last_seen_id)) {
            // The local seen id is only updated once the server accepted it
            setNoticeLastViewedId(notices_last_id,
                    new RemoteClient.Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject payload)
                                throws RemoteClient.FriendlyException {
                            DebugLog.d(TAG,
                                    "Successfully set last viewed id.");
                            notices_last_seen_id = notices_last_id;
                            // Let listeners know that we have 0 unread notices now
                            for (NotificationListener listener : notificationListeners) {
                                listener.onNoticeUnreadCountChanged(0);
                            }
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            DebugLog.e(TAG,
                                    "Failed to set last viewed id.");
                        }
                    });
        }
    }

    public void setNoticesLastSeenId(int newId) {
        if (notices_last_seen_id == null ||
                newId > notices_last_seen_id) {
            notices_last_seen_id = newId;
        }
    }

    public int getNoticesLastSeenId() {
        if (notices_last_seen_id == null ) {
            return 0;
        }

        return notices_last_seen_id;
    }

    public int getNoticesUnreadCount() {
        if (notices_last_id == null || notices_last_seen_id == null) {
            return 0;
        }

        return Math.max(notices_last_id - notices_last_seen_id, 0);
    }

    public int getUnreadConversationCount() {
        return unreadCounversationCount;
    }

    public int getRewardInboxCount() {
        return rewardInboxCount;
    }

    public int getGroupJoinRequestCount() {
        return groupJoinRequestCount;
    }

    public int getFreeChipsCount() {
        return freeChipsCount;
    }

    public int getFollowersCount()  {
        return followersCount;
    }

    private void updateRewardInboxCount(int newCount) {
        if (rewardInboxCount != newCount) {
            rewardInboxCount = newCount;
            for (NotificationListener listener : notificationListeners) {
                listener.onRewardInboxCountChanged(rewardInboxCount);
            }
        }
    }

    private void updateGroupJoinRequestCount(int newCount) {
        if (groupJoinRequestCount != newCount) {
            groupJoinRequestCount = newCount;
            for (NotificationListener listener : notificationListeners) {
                listener.onGroupJoinRequestCountChanged(groupJoinRequestCount);
            }
        }
    }

    private void updateChipsCount(int newCount) {
        if (freeChipsCount != newCount) {
            freeChipsCount  = newCount;
            for (NotificationListener listener : notificationListeners) {
                listener.onFreeChipsCountChanged(freeChipsCount);
            }
        }
    }
    
    // Decrements the unread conversation count if the conversation had unread messages
    public void markConversationRead(Conversation conversation) {
        if (conversation.unreadMessagesCount > 0) {
            updateUnreadConversationCount(Math.max(getUnreadConversationCount() - 1, 0));
        }
    }

    public void updateUnreadConversationCount(int newCount) {
        if (unreadCounversationCount != newCount) {
            unreadCounversationCount = newCount;
            for (NotificationListener listener : notificationListeners) {
                listener.onUnreadConversationCountChanged(unreadCounversationCount);
            }
        }
    }

    public void updateFollowersCount(int newCount) {
        if (followersCount != newCount) {
            followersCount = newCount;
            for (NotificationListener listener : notificationListeners) {
                listener.onFollowersCountChanged(followersCount);
            }
        }
    }

    public void rewardInboxCollected() {
        if (--rewardInboxCount >= 0) {
            for (NotificationListener listener : notificationListeners) {
                listener.onRewardInboxCountChanged(rewardInboxCount);
            }
        }
    }

    public void groupJoinRequestAcceptedOrDeclined() {
        if (--groupJoinRequestCount >= 0) {
            for (NotificationListener listener : notificationListeners) {
                listener.onGroupJoinRequestCountChanged(groupJoinRequestCount);
            }
        }
    }

    public void groupDeleted() {
        if (groupJoinRequestCount != 0) {
            groupJoinRequestCount = 0;
            for (NotificationListener listener : notificationListeners) {
                listener.onGroupJoinRequestCountChanged(groupJoinRequestCount);
            }
        }
    }

    public void chipCollected() {
        if (--freeChipsCount >= 0) {
            for (NotificationListener listener : notificationListeners) {
                listener.onFreeChipsCountChanged(freeChipsCount);
            }
        }
    }
}

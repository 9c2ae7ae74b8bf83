/*
 * Keeps a local copy of the lobby, news and group chat feeds and refreshes them by polling the
 * server on a shared worker scheduler. resumePoll starts a poll at once. poll asks for the
 * messages after the last held id of each feed, and the global-chat callback schedules the next
 * poll chat_ping_rate seconds later, so the loop keeps itself going. pausePoll cancels the pending
 * task and bumps a generation counter, so a reply already in flight does not restart the loop.
 * Replies are appended to the feeds, trimmed to the newest fifty, and then passed to every
 * registered listener.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.listeners.ChatListener;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatManager extends BaseRemoteManager
{
    private static final String TAG = ChatManager.class.getCanonicalName();
    /**
     * Each feed keeps at most this many messages, and older ones are dropped from the front after
     * every update.
     */
    private static final int MESSAGE_NUM_CAP = 50;

    /**
     * Seconds between the end of one global poll and the start of the next; each resumePoll call
     * replaces it.
     */
    private int chat_ping_rate = 20;

    /**
     * New messages are appended at the end, and the id of the last element is used as the poll
     * cursor for its feed.
     */
    private List<ActivityChat> lobbyMessages = new ArrayList<ActivityChat>();
    private List<ActivityChat> newsMessages = new ArrayList<ActivityChat>();
    private List<ActivityChat> groupMessages = new ArrayList<ActivityChat>();

    private Set<ChatListener> chatListeners = new HashSet<ChatListener>();

    private ScheduledFuture<?> pollFuture;
    /**
     * pausePoll bumps this counter. A ChatCallback reschedules only if the value it captured at
     * creation still matches, which stops replies to polls sent before a pause from restarting
     * polling.
     */
    private volatile int pollGeneration;
    /**
     * The task is static and reaches the manager through the application singleton, so it polls
     * whichever ChatManager the application holds rather than a captured instance.
     */
    private static Runnable pollTask = new Runnable(){
        @Override
        public void run() {
            CasinoApplication.sharedApplication.chatManager.poll();
        }
    };

    public ChatManager(Client client) {
        super(client);
    }

    public void sendGlobalChat(String message, RemoteClient.Callback<ActivityChat> callback){
        Bundle args = new Bundle();
        args.putInt("activity_type", 0);
        args.putString("message", message);
        client.performRemoteCall("game/message/send_chat/", args, new ModelCallback<ActivityChat>(callback, ActivityChat.class));
    }
    public void sendGroupChat(int groupId, String message, RemoteClient.Callback<ActivityChat> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putString("message", message);
        client.performRemoteCall("game/message/send_group_chat/", args, new ModelCallback<ActivityChat>(callback, ActivityChat.class));
    }

    public void pollGlobalChat(int casinoChatLastId, int newsChatLastId, RemoteClient.Callback<PacketPollChat> callback) {
        Bundle args = new Bundle();
        args.putInt("casino_chat_last_id", casinoChatLastId);
        args.putInt("news_chat_last_id", newsChatLastId);
        client.performRemoteCall("game/poll/global_chat/", args, new ModelCallback<PacketPollChat>(callback, PacketPollChat.class));
    }

    public void pollGroupChat(int groupId, int groupChatLastId, RemoteClient.Callback<PacketPollGroupChat> callback) {
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putInt("group_chat_last_id", groupChatLastId);
        client.performRemoteCall("game/poll/group_chat/", args, new ModelCallback<PacketPollGroupChat>(callback, PacketPollGroupChat.class));
    }

    /**
     * Each getter returns a copy, so callers can keep or change the list without touching the
     * stored feed.
     */
    public ArrayList<ActivityChat> getLobbyChat(){
        return new ArrayList<ActivityChat>(lobbyMessages);
    }
    public ArrayList<ActivityChat> getNewsChat(){
        return new ArrayList<ActivityChat>(newsMessages);
    }
    public ArrayList<ActivityChat> getGroupChat(){
        return new ArrayList<ActivityChat>(groupMessages);
    }

    public void addChatListner(ChatListener listener) {
        //ensure lazy instantiation
        if (chatListeners == null) {
            chatListeners = new HashSet<ChatListener>();
        }
        chatListeners.add(listener);
    }
    public void removeChatListener(ChatListener listener){
        if (chatListeners!= null)
        {
            chatListeners.remove(listener);
        }
    }

    /**
     * The generation is bumped before cancelling, so if a poll request is already out, its reply
     * sees a changed generation and schedules nothing. Nulling the future lets resumePoll start
     * again.
     */
    public void pausePoll(){
        pollGeneration++;
        if (pollFuture != null && !pollFuture.isCancelled()){
            pollFuture.cancel(true);
        }
        pollFuture = null;
    }
    /**
     * An immediate poll starts only when no task is pending or the last one was cancelled. The
     * rate is stored either way and takes effect at the next reschedule.
     */
    public void resumePoll(int chat_ping_rate) {
        this.chat_ping_rate = chat_ping_rate;
        if (pollFuture == null || pollFuture.isCancelled()) {
            pollFuture = ATAApplication.WORKERS.schedule(pollTask, 0, TimeUnit.SECONDS);
        }
    }
    public boolean isPolling(){
        return pollFuture != null && !pollFuture.isCancelled();
    }

    /**
     * An empty feed sends 0 as its cursor. For example, if the lobby feed ends with id 812 and the
     * news feed is empty, the request carries 812 and 0. Group chat is polled only when the
     * current user is a non-pending member of a group, and its reply never reschedules; only the
     * global reply keeps the loop alive.
     */
    private void poll(){
        int lobbyLastId = 0;
        if (lobbyMessages.size() > 0) {
            lobbyLastId = lobbyMessages.get(lobbyMessages.size()-1).id;
        }
        int newsLastId = 0;
        if (newsMessages.size() > 0) {
            newsLastId = newsMessages.get(newsMessages.size()-1).id;
        }
        int groupLastId = 0;
        if (groupMessages.size() > 0) {
            groupLastId = groupMessages.get(groupMessages.size()-1).id;
        }
        pollGlobalChat(lobbyLastId, newsLastId, new ChatCallback());
        if (CasinoApplication.sharedApplication.currentUser.isNonPendingMemberOfUserGroup()){
            pollGroupChat(CasinoApplication.sharedApplication.currentUser.groupInfo.groupId, groupLastId, new GroupChatCallback());
        }
    }

    private void processChatUpdate(PacketPollChat chat) {
        processChats(chat.casinoChat, lobbyMessages, 0);
        processChats(chat.newsChat, newsMessages, 2);
        for (ChatListener listener : chatListeners){
            listener.onChatUpdated(chat);
        }
    }

    private void processGroupChatUpdate(PacketPollGroupChat chat) {
        processChats(chat.groupChat, groupMessages, 3);
        for (ChatListener listener : chatListeners){
            listener.onGroupChatUpdated(chat);
        }
    }

    /**
     * A null list in the reply or a null target leaves the feed untouched. Each incoming message
     * has the given chat type written into it before it is appended. Trim example: 45 held plus 10
     * new gives 55, so subList(0, 5) is cleared and the newest 50 remain.
     */
    private void processChats(ImmutableList<ActivityChat> chats, List<ActivityChat> messages, int chatType){
        if (chats == null || messages == null)
            return;

        for (ActivityChat chat : chats) {
            chat.chatType = chatType;
            messages.add(chat);
        }
        if (messages.size() > MESSAGE_NUM_CAP){
            messages.subList(0, messages.size() - MESSAGE_NUM_CAP).clear();
        }
    }

    private class ChatCallback implements RemoteClient.Callback<PacketPollChat> {
        /**
         * Captured when poll creates the callback, which is when the request goes out.
         */
        private final int generation = pollGeneration;

        @Override
        public void onSuccess(PacketPollChat response) throws RemoteClient.FriendlyException {
            processChatUpdate(response);
            // Listeners are notified before the next poll is scheduled. The failure path below
            // logs and reschedules at the same rate, so a failed poll is retried rather than
            // ending the loop.
            if (generation == pollGeneration) {
                pollFuture = ATAApplication.WORKERS.schedule(pollTask, chat_ping_rate, TimeUnit.SECONDS);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure reason) {
            DebugLog.e(TAG, "Failed to poll chat: " + reason.friendlyMessage);
            if (generation == pollGeneration) {
                pollFuture = ATAApplication.WORKERS.schedule(pollTask, chat_ping_rate, TimeUnit.SECONDS);
            }
        }

    }

    private class GroupChatCallback implements RemoteClient.Callback<PacketPollGroupChat> {

        @Override
        public void onSuccess(PacketPollGroupChat response) throws RemoteClient.FriendlyException {
            processGroupChatUpdate(response);
        }

        @Override
        public void onFailure(RemoteClient.Failure reason) {
            DebugLog.e(TAG, "Failed to poll chat: " + reason.friendlyMessage);
        }

    }
}

/*
 * Wraps the server's relationship endpoints (following, unfriending, friend and follower lists,
 * friend search, chip gifts and activity invites) as asynchronous calls on the shared client. Each
 * method packs its arguments into a Bundle, posts it to one path and hands the reply to the
 * caller's callback, often through a ModelCallback given the model class. Several success paths
 * first push side effects into app-wide managers: follower counts go to noticeManager and
 * per-friend gifts go to itemManager. Friend search keeps a local cache of earlier results and a
 * counter, so only the newest remote search reaches the caller.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.utility.SearchCache;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.Friend;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.GameUser;
import ata.crayfish.models.packets.PacketCollectChips;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONObject;

public class RelationshipManager extends BaseRemoteManager {
    private static final String TAG = RelationshipManager.class.getName();
    /**
     * Counter raised by each remote friend search; a reply is delivered only if the value it
     * captured still equals this field, so replies to searches that were overtaken are dropped. It
     * starts at 0, so the first remote search is number 1.
     */
    private int searchFriendIndex = 0;

    private static final int MAX_SEARCH_RESULTS = 50;
    /**
     * Cache of friend search results keyed by slugified query. The matcher accepts a friend whose
     * slugified username begins with the query, which searchFriends has already slugified: for the
     * query "an", a name slugifying to "anna" matches but "joan" does not.
     */
    private SearchCache<Friend> cache = new SearchCache<>(MAX_SEARCH_RESULTS, new SearchCache.SearchCacheComparator<Friend>() {
        @Override
        public boolean matchesSearch(Friend item, String query) {
            return CrayfishUtility.slugify(item.username).startsWith(query);
        }
    });

    public RelationshipManager(Client client) {
        super(client);
    }

    /**
     * Looks up the contact by username and passes the raw JSONObject reply to the callback without
     * building a model.
     */
    public void addContactByName(String friendsUserName, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString("other_username", friendsUserName);
        client.performRemoteCall("game/chat/add_contact_by_name/", params, callback);
    }

    /**
     * The current user is sent as follower and friend_id as followed, so currentUser must already
     * be set. On success the new follower count is stored in noticeManager before the caller's
     * onSuccess runs, so the caller sees the updated count.
     */
    public void sendFriendRequest(int friend_id, final RemoteClient.Callback<FollowerUpdate> callback) {
        Bundle params = new Bundle();
        params.putInt("follower_id", CasinoApplication.sharedApplication.currentUser.userId);
        params.putInt("followed_id", friend_id);
        client.performRemoteCall("game/relationship/add_relationship/", params, new ModelCallback<FollowerUpdate>(new RemoteClient.Callback<FollowerUpdate>() {
            @Override
            public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
                CasinoApplication.sharedApplication.noticeManager.updateFollowersCount(followerUpdate.followersCount);
                callback.onSuccess(followerUpdate);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        }, FollowerUpdate.class));
    }

    /**
     * Uses the same break_relationship endpoint as ignoreRequest, but here the current user is the
     * follower, withdrawing a request it sent.
     */
    public void cancelFriendRequest(int friend_id, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("follower_id", CasinoApplication.sharedApplication.currentUser.userId);
        params.putInt("followed_id", friend_id);
        client.performRemoteCall("game/relationship/break_relationship/", params, new VoidCallback(callback));
    }

    /**
     * Sends only friend_id with no current-user id, unlike cancelFriendRequest and ignoreRequest.
     */
    public void unfriendUser(int friend_id, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("friend_id", friend_id);
        client.performRemoteCall("game/relationship/unfriend_user/", params, new VoidCallback(callback));
    }

    /**
     * Reverses the roles of cancelFriendRequest: the current user is the followed side, so the
     * other user's incoming request is removed.
     */
    public void ignoreRequest(int follower_id, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("followed_id", CasinoApplication.sharedApplication.currentUser.userId);
        params.putInt("follower_id", follower_id);
        client.performRemoteCall("game/relationship/break_relationship/", params, new VoidCallback(callback));
    }

    /**
     * Each nullable argument is added only when non-null, so passing null leaves that parameter
     * out of the request entirely.
     */
    public void getFollowed(Boolean includeFriends, Integer limit, Integer offset, Boolean includeActivityData, final RemoteClient.Callback<PacketFriendPoll> callback) {
        Bundle params = new Bundle();
        if (includeFriends != null) {
            params.putBoolean("include_friends", includeFriends);
        }
        if (limit != null) {
            params.putInt("limit", limit);
        }
        if (offset != null) {
            params.putInt("offset", offset);
        }

        if (includeActivityData != null) {
            params.putBoolean("include_activity_data", includeActivityData);
        }
        client.performRemoteCall("game/relationship/get_followed/", params, new ModelCallback<PacketFriendPoll>(new RemoteClient.Callback<PacketFriendPoll>() {
            @Override
            public void onSuccess(PacketFriendPoll packetFriendPoll) throws RemoteClient.FriendlyException {
                // Each friend that carries a gift is registered with itemManager under its userId
                // before the caller receives the packet.
                for (Friend friend : packetFriendPoll.array) {
                    if (friend.gift != null) {
                        CrayfishApplication.sharedApplication.itemManager.newGiftUpdate(friend.userId, friend.gift);
                    }
                }
                callback.onSuccess(packetFriendPoll);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        }, PacketFriendPoll.class));
    }

    /**
     * Returns the raw JSON reply; the two overloads below add limit and then offset to the same
     * request.
     */
    public void getFollowers(boolean includeFriends, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putBoolean("include_friends", includeFriends);
        client.performRemoteCall("game/relationship/get_followers/", params, callback);
    }

    public void getFollowers(boolean includeFriends, int limit, final RemoteClient.Callback<JSONObject> callback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("include_friends", includeFriends);
        bundle.putInt("limit", limit);
        client.performRemoteCall("game/relationship/get_followers/", bundle, callback);
    }

    public void getFollowers(boolean includeFriends, int limit, int offset, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putBoolean("include_friends", includeFriends);
        params.putInt("limit", limit);
        params.putInt("offset", offset);
        client.performRemoteCall("game/relationship/get_followers/", params, callback);
    }

    /**
     * include_friends is always sent, while limit and offset are optional; gifts in the reply are
     * registered the same way as in getFollowed.
     */
    public void getFollowersPacket(boolean includeFriends, Integer limit, Integer offset, final RemoteClient.Callback<PacketFriendPoll> callback) {
        Bundle params = new Bundle();
        params.putBoolean("include_friends", includeFriends);
        if (limit != null) {
            params.putInt("limit", limit);
        }
        if (offset != null) {
            params.putInt("offset", offset);
        }

        client.performRemoteCall("game/relationship/get_followers/", params, new ModelCallback<PacketFriendPoll>(new RemoteClient.Callback<PacketFriendPoll>() {
            @Override
            public void onSuccess(PacketFriendPoll packetFriendPoll) throws RemoteClient.FriendlyException {
                for (Friend friend : packetFriendPoll.array) {
                    if (friend.gift != null) {
                        CrayfishApplication.sharedApplication.itemManager.newGiftUpdate(friend.userId, friend.gift);
                    }
                }
                callback.onSuccess(packetFriendPoll);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        } , PacketFriendPoll.class));
    }

    /**
     * Sends no parameters and hands ModelListCallback the key "friends" with the GameUser class
     * instead of a PacketFriendPoll.
     */
    public void getFriends(RemoteClient.Callback<ImmutableList<GameUser>> callback) {
        client.performRemoteCall("game/relationship/get_friends/", Bundle.EMPTY, new ModelListCallback<>(callback, "friends", GameUser.class));
    }

    public void getFriendsPacket(RemoteClient.Callback<PacketFriendPoll> callback) {
        // With every argument null the request goes out with an empty bundle.
        getFriendsPacket(null, null, null, null, callback);
    }

    public void getFriendsPacket(Integer limit, Integer offset, RelationshipSortType sortType, Boolean clearCache, final RemoteClient.Callback<PacketFriendPoll> callback) {
        Bundle params = new Bundle();
        if (limit != null) {
            params.putInt("limit", limit);
        }
        if (offset != null) {
            params.putInt("offset", offset);
        }
        if (sortType != null) {
            // The sort type travels as its integer value, not its name.
            params.putInt("sort_type", sortType.getValue());
        }
        if (clearCache != null) {
            params.putBoolean("clear_cache", clearCache);
        }
        client.performRemoteCall("game/relationship/get_friends/", params, new ModelCallback<PacketFriendPoll>(new RemoteClient.Callback<PacketFriendPoll>() {
            @Override
            public void onSuccess(PacketFriendPoll packetFriendPoll) throws RemoteClient.FriendlyException {
                for (Friend friend : packetFriendPoll.array) {
                    if (friend.gift != null) {
                        CrayfishApplication.sharedApplication.itemManager.newGiftUpdate(friend.userId, friend.gift);
                    }
                }
                callback.onSuccess(packetFriendPoll);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        } , PacketFriendPoll.class));
    }

    /**
     * Same flow as sendFriendRequest, but the target is named by username and no follower id is
     * sent; the follower count is likewise updated before the caller is told.
     */
    public void addRelationshipByUsername(String username, final RemoteClient.Callback<FollowerUpdate> callback) {
        Bundle params = new Bundle();
        params.putString("followed_username", username);
        client.performRemoteCall("game/relationship/add_relationship_by_username", params, new ModelCallback<FollowerUpdate>(new RemoteClient.Callback<FollowerUpdate>() {
            @Override
            public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
                CasinoApplication.sharedApplication.noticeManager.updateFollowersCount(followerUpdate.followersCount);
                callback.onSuccess(followerUpdate);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        }, FollowerUpdate.class));
    }

    public void clearSearchFriendsCache(){
        // After this, a later searchFriends cannot be answered from results stored before the
        // call.
        cache.clearCache();
    }

    public void searchFriends(final String query, final RemoteClient.Callback<PacketFriendPoll> callback) {
        // The slugified query is used only for the cache lookup and the cache key; the server
        // receives the raw query.
        final String slugifiedQuery = CrayfishUtility.slugify(query);
        List<Friend> result = cache.findInCache(slugifiedQuery);

        // Cache hit: the cached friends are copied into a new packet and delivered synchronously,
        // with no server call and no change to searchFriendIndex.
        if (result != null) {
            PacketFriendPoll packet = new PacketFriendPoll();
            ImmutableList.Builder<Friend> friendBuilder = new ImmutableList.Builder<>();
            friendBuilder.addAll(result);
            packet.array = friendBuilder.build();
            // If the caller's onSuccess throws FriendlyException the cached answer is abandoned
            // and the remote search below runs, so onSuccess may be called a second time for the
            // same query.
            try {
                callback.onSuccess(packet);
                return;
            } catch (RemoteClient.FriendlyException e) {
                // fall back to a remote search
            }

        }

        Bundle params = new Bundle();
        params.putString("query", query);
        // Pre-increment gives this search its own number. If search A takes 1 and search B then
        // takes 2, A's reply finds 1 != 2 and is not delivered.
        final int currentSearchFriendIndex = ++searchFriendIndex;

        client.performRemoteCall("game/relationship/search_friends/", params, new  ModelCallback<PacketFriendPoll>(new RemoteClient.Callback<PacketFriendPoll>() {

            @Override
            public void onSuccess(PacketFriendPoll results) throws RemoteClient.FriendlyException {
                // Results are cached even when this search has been overtaken, so a stale reply
                // still fills the cache for its own query.
                if (results.array != null) {
                    cache.addToCache(slugifiedQuery, results.array);
                }

                // only deliver results of the most recent search
                if( currentSearchFriendIndex == searchFriendIndex){
                    callback.onSuccess(results);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Failures are forwarded without the index check, so a failure from an overtaken
                // search still reaches the caller.
                callback.onFailure(failure);
            }
        }, PacketFriendPoll.class));
    }

    public void sendChips(int friendId, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("friend_id", friendId);
        // Only success or failure matters here; any reply body is ignored by VoidCallback.
        client.performRemoteCall("game/relationship/send_chips/", params, new VoidCallback(callback));
    }

    public void collectChips(int friendId, final RemoteClient.Callback<PacketCollectChips> callback) {
        Bundle params = new Bundle();
        params.putInt("friend_id", friendId);
        // The reply is handed to ModelCallback with the PacketCollectChips class, unlike
        // sendChips.
        client.performRemoteCall("game/relationship/collect_chips/", params, new ModelCallback<PacketCollectChips>(callback, PacketCollectChips.class));
    }

    public void sendActivityInvite(int inviteUserId, GameActivity activity, RemoteClient.Callback<Void> callback) {
        // A null activity or an activityType of 0 fails at once through the callback, without any
        // network call.
        if (activity == null || activity.activityType == 0) {
            callback.onFailure(new RemoteClient.Failure("Unknown current activity."));
        } else {
            Bundle params = new Bundle();
            params.putInt("invite_user_id", inviteUserId);
            params.putInt("activity_type", activity.activityType);
            params.putInt("activity_sub_type", activity.activitySubType);
            params.putInt("activity_id", activity.activityId);
            client.performRemoteCall("game/relationship/send_activity_invite", params, new VoidCallback(callback));
        }
    }
}

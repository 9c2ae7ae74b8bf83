/*
 * Wraps the server's group endpoints on the client side: creating, reading, editing and deleting
 * groups, managing members and join requests, and searching and listing groups. Each method packs
 * its arguments into a Bundle under the server's field names and makes one remote call. It hands
 * the reply to the caller through a callback that yields no value, one model or a list of models.
 * requestJoinGroup alone unpacks the reply itself, pulling a nested object out of the JSON. The
 * class also holds three group-creation limits set from outside; they start at zero and are only
 * stored and returned here, never checked against input.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.crayfish.casino.models.Group;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.models.SimpleGroup;
import ata.crayfish.casino.models.UserGroupInfo;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager extends BaseRemoteManager
{
    private static final String TAG = GroupManager.class.getCanonicalName();

    /**
     * Zero until set through the setters below.
     */
    private long groupCreatePointCost;
    private int groupNameMaxLength;
    private int groupDescriptionMaxLength;

    public GroupManager(Client client) {
        super(client);
    }

    public void setGroupCreatePointCost(long pointCost){
        this.groupCreatePointCost = pointCost;
    }
    public void setGroupNameMaxLength(int length){
        this.groupNameMaxLength = length;
    }
    public void setGroupDescriptionMaxLength(int length){
        this.groupDescriptionMaxLength = length;
    }

    public long getGroupCreatePointCost(){
        return this.groupCreatePointCost;
    }
    public int getGroupNameMaxLength(){
        return this.groupNameMaxLength;
    }
    public int getGroupDescriptionMaxLength(){
        return this.groupDescriptionMaxLength;
    }

    /**
     * The auto-accept flag is sent as a boolean. The caller gets only success or failure, not the
     * created group.
     */
    public void createGroup(String name, String description, boolean autoAcceptJoin, RemoteClient.Callback<Void> callback) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("description", description);
        args.putBoolean("auto_accept_join", autoAcceptJoin);
        client.performRemoteCall("game/group/create/", args, new VoidCallback(callback));
    }

    public void getGroup(int groupId, RemoteClient.Callback<GroupInfo> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        client.performRemoteCall("game/group/get/", args, new ModelCallback<GroupInfo>(callback, GroupInfo.class));
    }

    public void deleteGroup(int groupId, RemoteClient.Callback<Void> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        client.performRemoteCall("game/group/delete/", args, new VoidCallback(callback));
    }

    public void leaveGroup(int groupId, RemoteClient.Callback<Void> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        client.performRemoteCall("game/group/leave/", args, new VoidCallback(callback));
    }

    /**
     * Members come back as a list of GroupUser models through the base class's list callback.
     */
    public void getMembers(int groupId, RemoteClient.Callback<ImmutableList<GroupUser>> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        client.performRemoteCall("game/group/get_members/", args, new ModelListCallback<GroupUser>(callback, GroupUser.class));
    }

    /**
     * memberId picks the member to remove; both ids are sent as ints.
     */
    public void dropMember(int groupId, int memberId, RemoteClient.Callback<Void> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putInt("member_id", memberId);
        client.performRemoteCall("game/group/drop_member/", args, new VoidCallback(callback));
    }

    /**
     * Unlike the Void calls, edits hand back a Group model built from the server's reply.
     */
    public void setDescription(int groupId, String description, RemoteClient.Callback<Group> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putString("description", description);
        client.performRemoteCall("game/group/set_description/", args, new ModelCallback<Group>(callback, Group.class));
    }

    /**
     * The reply wraps the join state under "user_group_info", so a custom callback pulls that
     * object out and builds a UserGroupInfo from it. If the key is missing or is not an object,
     * the JSONException becomes a Failure carrying its message. Transport failures are passed
     * through unchanged.
     */
    public void requestJoinGroup(int groupId, final RemoteClient.Callback<UserGroupInfo> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        RemoteClient.Callback<JSONObject> requestCallback = new RemoteClient.Callback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response)
                    throws RemoteClient.FriendlyException {
                try {
                    UserGroupInfo info = Model.create(UserGroupInfo.class, response.getJSONObject("user_group_info"));
                    callback.onSuccess(info);
                } catch (JSONException e){
                    callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure reason) {
                callback.onFailure(reason);
            }

        };
        client.performRemoteCall("game/group/request_join/", args, requestCallback);
    }

    /**
     * Withdraws a request made through requestJoinGroup.
     */
    public void cancelRequestJoinGroup(int groupId, RemoteClient.Callback<Void> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        client.performRemoteCall("game/group/cancel_request_join/", args, new VoidCallback(callback));
    }

    public void setDescriptionAndAutoAcceptJoin(int groupId, String description, boolean auto_accept_join, RemoteClient.Callback<Group> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putString("description", description);
        args.putBoolean("auto_accept_join", auto_accept_join);
        client.performRemoteCall("game/group/set_description_and_auto_accept_join/", args, new ModelCallback<Group>(callback, Group.class));
    }

    /**
     * Lists pending join requests as GroupUser models. The memberId argument of acceptJoinGroup
     * and rejectJoinGroup picks which requester to act on.
     */
    public void getJoinRequests(int groupId, RemoteClient.Callback<ImmutableList<GroupUser>> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        client.performRemoteCall("game/group/get_join_requests/", args, new ModelListCallback<GroupUser>(callback, GroupUser.class));
    }

    public void acceptJoinGroup(int groupId, int memberId, RemoteClient.Callback<Void> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putInt("member_id", memberId);
        client.performRemoteCall("game/group/accept_join/", args, new VoidCallback(callback));
    }

    public void rejectJoinGroup(int groupId, int memberId, RemoteClient.Callback<Void> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putInt("member_id", memberId);
        client.performRemoteCall("game/group/reject_join/", args, new VoidCallback(callback));
    }

    public void setAutoAcceptJoinGroup(int groupId, boolean auto_accept_join, RemoteClient.Callback<Group> callback){
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putBoolean("auto_accept_join", auto_accept_join);
        client.performRemoteCall("game/group/set_auto_accept_join/", args, new ModelCallback<Group>(callback, Group.class));
    }

    /**
     * The query goes out under the "name" field.
     */
    public void searchGroup(String query, RemoteClient.Callback<ImmutableList<SimpleGroup>> callback){
        Bundle args = new Bundle();
        args.putString("name", query);
        client.performRemoteCall("game/group/search/", args, new ModelListCallback<SimpleGroup>(callback, SimpleGroup.class));
    }

    /**
     * limit and offset are sent as given, for paging through suggestions.
     */
    public void getSuggestedGroups(int limit, int offset, RemoteClient.Callback<ImmutableList<SimpleGroup>> callback){
        Bundle args = new Bundle();
        args.putInt("limit", limit);
        args.putInt("offset", offset);
        client.performRemoteCall("game/group/suggested/", args, new ModelListCallback<SimpleGroup>(callback, SimpleGroup.class));
    }
    /**
     * This call takes no arguments, so an empty Bundle is sent.
     */
    public void getLeaderboardGroups(RemoteClient.Callback<ImmutableList<SimpleGroup>> callback){
        Bundle args = new Bundle();
        client.performRemoteCall("game/group/get_leaderboard/", args, new ModelListCallback<SimpleGroup>(callback, SimpleGroup.class));
    }
}

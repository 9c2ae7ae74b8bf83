/*
 * Shows group members in one of three row layouts picked by viewType: plain standings, a manage
 * view with a kick button, or a join-request view with accept and reject buttons. getView reuses a
 * holder per row, shades rows by parity, marks the group owner, shows rank medals or numbers and
 * winnings, and then wires the buttons for the mode. Each button calls the group manager and shows
 * the progress listener's loading indicator while it waits. On success it removes the member from
 * this adapter. reset empties the list and then tells the delegate.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.widgets.UserAvatar;

import itembox.crayfish.x.R;

import java.util.List;

public class GroupMembersListAdapter extends BaseAdapter<GroupUser> implements NestedAdapter.AlternatingBackgroundAdapter {
    private static final String TAG = GroupMembersListAdapter.class.getCanonicalName();

    /**
     * Values for viewType. Any value other than the last two gets the standard layout with no
     * action buttons.
     */
    public static final int VIEW_TYPE_STANDARD = 0;
    public static final int VIEW_TYPE_MANAGE_CURRENT_MEMBERS = 1;
    public static final int VIEW_TYPE_JOIN_REQUESTS = 2;

    private int viewType;
    /**
     * Read on every bind for the owner id and on each click for the group id, so it must be set
     * before rows are drawn. setGroupInfo replaces it for later binds and clicks.
     */
    private GroupInfo groupInfo;
    private GroupMembersListAdapterDelegate delegate;
    /**
     * Selects which row positions get the clear background. It starts at 0, and setParity changes
     * it.
     */
    private int parity;

    //used to set loading indicator visibility
    private ProgressBarListener listener;

    public GroupMembersListAdapter(Context context, List<GroupUser> objects, GroupInfo groupInfo, int viewType, GroupMembersListAdapterDelegate delegate) {
        super(context, R.layout.cell_group_member, objects);
        this.viewType = viewType;
        this.delegate = delegate;
        this.groupInfo = groupInfo;

        parity = 0;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * With parity 0, rows 0, 2 and 4 are clear and rows 1 and 3 are shaded; with 1 the pattern
     * flips. Only 0 and 1 can match position % 2, so any other value shades every row.
     */
    public void setParity(int x) { parity = x; }

    /**
     * May stay null, and each use checks for null first.
     */
    public void setProgressBarListener(ProgressBarListener listener) { this.listener = listener;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupUser groupUser = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated and given a holder. A recycled row keeps its holder in the
        // tag, so the code below sets each view's state again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_group_member, parent, false);

            GroupMemberCellHolder holder = new GroupMemberCellHolder();
            holder.rankContainer = (RelativeLayout)convertView.findViewById(R.id.rl_group_member_rank_container);
            holder.groupOwner = (ImageView)convertView.findViewById(R.id.iv_group_owner_icon);
            holder.topRank = (ImageView)convertView.findViewById(R.id.iv_group_member_rank);
            holder.rank = (TextView)convertView.findViewById(R.id.tv_group_member_rank);
            holder.avatar = (UserAvatar)convertView.findViewById(R.id.avatar);
            holder.username = (TextView)convertView.findViewById(R.id.tv_username);
            holder.vipLevel = (TextView)convertView.findViewById(R.id.tv_vip_level);
            holder.winningsIcon = (ImageView)convertView.findViewById(R.id.iv_winnings_icon);
            holder.winnings = (TextView)convertView.findViewById(R.id.tv_winnings);
            holder.acceptButton = (Button)convertView.findViewById(R.id.btn_accept_member);
            holder.removeButton = (Button)convertView.findViewById(R.id.btn_remove_member);
            holder.groupMemberCell = (RelativeLayout)convertView.findViewById(R.id.rl_group_member_cell);

            convertView.setTag(holder);
        }

        final GroupMemberCellHolder holder = (GroupMemberCellHolder)convertView.getTag();

        if (position % 2 == parity) {
            holder.groupMemberCell.setBackgroundResource(R.color.clear);
        } else {
            holder.groupMemberCell.setBackgroundResource(R.color.alternate_cell_bg);
        }

        if (groupUser.userId == groupInfo.group.ownerId) {
            holder.groupOwner.setVisibility(View.VISIBLE);
        } else {
            holder.groupOwner.setVisibility(View.GONE);
        }

        // Join requests have no standing, so the rank area is removed from the layout.
        if (viewType == VIEW_TYPE_JOIN_REQUESTS) {
            holder.rankContainer.setVisibility(View.GONE);
        } else {
            // A rank of zero or below hides the area with INVISIBLE, which, unlike GONE, keeps its
            // space in the layout.
            if (groupUser.rank <= 0) {
                holder.rankContainer.setVisibility(View.INVISIBLE);
            } else if (groupUser.rank <= 3) {
                // Ranks 1 to 3 show a medal image and empty text. A rank of 7, for example, falls
                // to the else branch and shows "7" with the medal hidden.
                switch (groupUser.rank) {
                    case 1:
                        holder.topRank.setImageResource(R.drawable.leaderboard_1_icon);
                        break;
                    case 2:
                        holder.topRank.setImageResource(R.drawable.leaderboard_2_icon);
                        break;
                    case 3:
                        holder.topRank.setImageResource(R.drawable.leaderboard_3_icon);
                        break;
                }
                holder.topRank.setVisibility(View.VISIBLE);
                holder.rank.setText("");
                holder.rankContainer.setVisibility(View.VISIBLE);
            } else {
                holder.topRank.setVisibility(View.GONE);
                holder.rank.setText(String.valueOf(groupUser.rank));
                holder.rankContainer.setVisibility(View.VISIBLE);
            }
        }

        holder.avatar.setUser(groupUser.userId);
        holder.username.setText(groupUser.username);

        holder.vipLevel.setText(String.valueOf(groupUser.slotLevel));
        // Requesters show their level but no winnings; the other modes format slotWinnings with
        // formatDecimal's flag set to false.
        if (viewType == VIEW_TYPE_JOIN_REQUESTS) {
            holder.winningsIcon.setVisibility(View.GONE);
            holder.winnings.setText("");
        } else {
            holder.winningsIcon.setVisibility(View.VISIBLE);
            holder.winnings.setText(Utility.formatDecimal(groupUser.slotWinnings, false));
        }

        // The user's own row never gets a kick button. Accept is hidden because it belongs only to
        // join requests.
        if (viewType == VIEW_TYPE_MANAGE_CURRENT_MEMBERS && groupUser.userId != core.currentUser.userId) {
            holder.acceptButton.setVisibility(View.GONE);

            holder.removeButton.setText(R.string.group_kick_member);
            holder.removeButton.setBackgroundResource(R.drawable.button_alternate1);
            holder.removeButton.setVisibility(View.VISIBLE);
            // On success the button hides at once and the member leaves the adapter. On failure
            // the manager's friendly message is shown and the row stays.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.setLoadingIndicatorVisibility(View.VISIBLE);
                    }
                    core.groupManager.dropMember(groupInfo.group.id, groupUser.userId, new RemoteClient.Callback<Void>() {
                        @Override
                        public void onSuccess(Void entity) throws RemoteClient.FriendlyException {
                            holder.removeButton.setVisibility(View.GONE);
                            GroupMembersListAdapter.this.remove(groupUser);

                            if (listener != null) {
                                listener.setLoadingIndicatorVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                            if (listener != null) {
                                listener.setLoadingIndicatorVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        } else if (viewType == VIEW_TYPE_JOIN_REQUESTS && groupUser.userId != core.currentUser.userId) {
            // Each request row gets two buttons. Accept and reject both call the manager, and on
            // success each hides both buttons, notifies noticeManager and removes the requester
            // from the adapter.
            holder.acceptButton.setText(R.string.group_accept_member_request);
            holder.acceptButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.setLoadingIndicatorVisibility(View.VISIBLE);
                    }
                    core.groupManager.acceptJoinGroup(groupInfo.group.id, groupUser.userId, new RemoteClient.Callback<Void>() {
                        @Override
                        public void onSuccess(Void entity) throws RemoteClient.FriendlyException {
                            holder.acceptButton.setVisibility(View.GONE);
                            holder.removeButton.setVisibility(View.GONE);
                            core.noticeManager.groupJoinRequestAcceptedOrDeclined();
                            GroupMembersListAdapter.this.remove(groupUser);

                            if (listener != null) {
                                listener.setLoadingIndicatorVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                            if (listener != null) {
                                listener.setLoadingIndicatorVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            holder.removeButton.setText(R.string.group_reject_member_request);
            holder.removeButton.setBackgroundResource(R.drawable.button_alternate2);
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.setLoadingIndicatorVisibility(View.VISIBLE);
                    }
                    core.groupManager.rejectJoinGroup(groupInfo.group.id, groupUser.userId, new RemoteClient.Callback<Void>() {
                        @Override
                        public void onSuccess(Void entity) throws RemoteClient.FriendlyException {
                            holder.acceptButton.setVisibility(View.GONE);
                            holder.removeButton.setVisibility(View.GONE);
                            core.noticeManager.groupJoinRequestAcceptedOrDeclined();
                            GroupMembersListAdapter.this.remove(groupUser);

                            if (listener != null) {
                                listener.setLoadingIndicatorVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                            if (listener != null) {
                                listener.setLoadingIndicatorVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        } else {
            // Standard mode, and the current user's own row in either managing mode, show no
            // action buttons. Hiding them here also clears buttons left over from a recycled row.
            holder.acceptButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        }

        // Tapping the row opens the member's profile only when the context is MainActivity;
        // elsewhere the tap does nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof MainActivity) {
                    ((MainActivity)context).showUserProfile(groupUser.userId);
                }
            }
        });

        return convertView;
    }

    /**
     * Clears the items when the list exists, then asks the delegate, if any, to reset too.
     */
    public void reset() {
        if (objects != null) {
            clear();
        }
        if (delegate != null) {
            delegate.reset();
        }
    }

    /**
     * Implemented by the adapter's owner; reset() is its only callback.
     */
    public interface GroupMembersListAdapterDelegate {
        void reset();
    }

    /**
     * Caches the row's child views in the row's tag, so a rebind skips findViewById.
     */
    protected static class GroupMemberCellHolder {
        RelativeLayout rankContainer;
        ImageView groupOwner;
        ImageView topRank;
        TextView rank;
        UserAvatar avatar;
        TextView username;
        TextView vipLevel;
        ImageView winningsIcon;
        TextView winnings;
        Button acceptButton;
        Button removeButton;
        RelativeLayout groupMemberCell;
    }
}

/*
 * Shows incoming friend requests as a paginated list of relationship rows, 25 per page. getView
 * takes the row built by the superclass and, inside MainActivity, makes it open the sender's
 * profile. For requests that are not yet mutual it shows ACCEPT and IGNORE buttons. Either button
 * disables both buttons and calls the relationship manager with a callback. On success the
 * callback removes the request from the list; on failure it re-enables the buttons and shows a
 * toast.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.RelationshipAdapter.RelationshipCellViewHolder;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.Friend;

import java.util.List;

public class RequestsListAdapter extends PaginatedRelationshipAdapter
{
    private static final String TAG = RequestsListAdapter.class.getCanonicalName();
    /**
     * Page size handed to the paginated superclass.
     */
    private static final int PAGE_SIZE = 25;
    
    public RequestsListAdapter(Context context, List<Friend> objects, PaginatedAdapter.PaginatedListDelegate delegate)
    {
        super(context, objects, PAGE_SIZE, delegate);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        // The cast relies on the superclass returning a row tagged with a
        // RelationshipCellViewHolder.
        final RelationshipCellViewHolder holder = (RelationshipCellViewHolder) view.getTag();
        final Friend follower = getItem(position);
        
        // The row opens the sender's profile only inside MainActivity, playing a click sound
        // first.
        if (context instanceof MainActivity) {
            view.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    core.mediaManager.playClick();
                    ((MainActivity) context).showUserProfile(follower.userId);
                }
            });
        }
        
        // Only one-way requests get buttons here. ACCEPT sends a friend request back to the
        // sender, and IGNORE declines the request.
        if (!follower.bidirectional) {
            holder.relationButton.setVisibility(View.VISIBLE);
            holder.relationButton.setText("ACCEPT");
            holder.relationButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Both buttons are disabled before the request, so a second tap cannot send a
                    // duplicate while the first is pending.
                    holder.relationButton.setEnabled(false);
                    holder.functionButton.setEnabled(false);
                    CasinoApplication.sharedApplication.relationshipManager.sendFriendRequest(follower.userId, new FollowUserCallback(follower, holder));
                }
            });
            
            holder.functionButton.setVisibility(View.VISIBLE);
            holder.functionButton.setText("IGNORE");
            holder.functionButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    holder.functionButton.setEnabled(false);
                    holder.relationButton.setEnabled(false);
                    CasinoApplication.sharedApplication.relationshipManager.ignoreRequest(follower.userId, new IgnoreUserCallback(holder, follower));
                }
            });
        }
        
        return view;
    }
    
    /**
     * Holds the clicked row's holder and friend, so the result can update that row.
     */
    private class IgnoreUserCallback implements RemoteClient.Callback<Void>
    {
        private RelationshipCellViewHolder holder;
        private Friend friend;

        public IgnoreUserCallback(RelationshipCellViewHolder holder, Friend friend)
        {
            this.holder = holder;
            this.friend = friend;
        }
        
        public void onSuccess(Void data) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully ignore user");
            // Once ignored, the request leaves the list.
            remove(friend);
        }

        public void onFailure(RemoteClient.Failure failure)
        {
            // Re-enabling both buttons lets the user retry after the toast.
            holder.relationButton.setEnabled(true);
            holder.functionButton.setEnabled(true);
            DebugLog.e(TAG, "Failed to ignore user: " + failure.friendlyMessage);
            Toast.makeText(context, "Failed to ignore user", Toast.LENGTH_SHORT).show();
        }
    }

    private class FollowUserCallback implements RemoteClient.Callback<FollowerUpdate>
    {
        private Friend follower;
        private RelationshipCellViewHolder holder;

        public FollowUserCallback(Friend follower, RelationshipCellViewHolder holder)
        {
            this.follower = follower;
            this.holder = holder;
        }

        public void onSuccess(FollowerUpdate data) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully followed user");
            // An accepted request leaves the list.
            remove(follower);
        }

        public void onFailure(RemoteClient.Failure failure)
        {
            holder.relationButton.setEnabled(true);
            holder.functionButton.setEnabled(true);
            DebugLog.e(TAG, "Failed to follow user: " + failure.friendlyMessage);
            Toast.makeText(context, "Failed to follow user", Toast.LENGTH_SHORT).show();
        }
    }
}

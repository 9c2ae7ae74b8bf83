/*
 * Backs a sticky-header list for one user's profile page. Position 0 shows the profile summary.
 * Position 1 is a placeholder row. Every later position shows one wall comment from the backing
 * list, newest first. getCount, getItem, getItemViewType and getHeaderId all share this two-row
 * offset, so any change to the fixed rows must be made in all four together. Clicks are forwarded
 * to the ProfileAdapterDelegate given at construction, except deleting a post: that asks for
 * confirmation, calls the comment manager and drops the comment on success.
 */
package ata.crayfish.casino.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.ProfileInfo;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.Comment;
import ata.crayfish.models.Profile;

import itembox.crayfish.x.R;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ProfileAdapter extends BaseAdapter<Comment> implements StickyListHeadersAdapter
{
    static final String TAG = ProfileAdapter.class.getCanonicalName();

    /**
     * View type ids returned by getItemViewType. They must stay in the range 0 to
     * getViewTypeCount() minus one, here 0 to 2, because ListView uses them to pick a recycled
     * view of the matching kind.
     */
    private static final int PROFILE_CELL = 0;
    private static final int EMPTY_CELL = 1;
    private static final int COMMENT_CELL = 2;

    /**
     * Header ids from getHeaderId. The profile row gets HEADER_NONE and every other row gets
     * HEADER_WALL, so the sticky list draws a single wall header above the placeholder and all
     * comments.
     */
    private static final int HEADER_NONE = 0;
    private static final int HEADER_WALL = 1;

    /**
     * Shared application object, read for the current user, server time, item catalogue, asset
     * loading and the comment manager.
     */
    CasinoApplication core;

    private ProfileAdapterDelegate delegate;
    /**
     * Null until setProfile is called. While null, the profile row is drawn invisible and the wall
     * header's post button does nothing.
     */
    private Profile profile = null;
    /**
     * Id of the user whose wall is shown. Comment rows compare it with the current user id to
     * decide whether footers show, and with each comment author to decide whether the avatar links
     * to a profile.
     */
    private int profileUserId;

    private static class ProfileViewHolder
    {
        ProfileInfo profileInfo;
    }

    /**
     * Views of one comment row, looked up once when the row is inflated and kept in the view tag,
     * so recycled rows skip findViewById.
     */
    private static class CommentViewHolder
    {
        UserAvatar avatar;
        TextView username;
        TextView timestamp;
        TextView comment;
        ImageView item;
        ImageButton giftBack;
        ImageButton reply;
        ImageButton delete;
        ViewGroup footer;
        View postContainer;
    }

    public ProfileAdapter(Context context, List<Comment> objects, int profileUserId, ProfileAdapterDelegate delegate)
    {
        // The comment layout is only what the superclass receives; getView chooses the real layout
        // for each position itself.
        super(context, R.layout.cell_comment, objects);
        this.profileUserId = profileUserId;
        this.delegate = delegate;
        this.core = CasinoApplication.sharedApplication;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is reused only for the profile and comment rows; ListView hands back a view
        // of the same type because it matches recycled views by getItemViewType.
        switch (getItemViewType(position)) {
            case PROFILE_CELL:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_profile, parent, false);
                    ProfileViewHolder holder = new ProfileViewHolder();
                    holder.profileInfo = (ProfileInfo) convertView.findViewById(R.id.profile_info);
                    convertView.setTag(holder);
                }
                setUpProfileCell(convertView);
                break;

            case EMPTY_CELL:
                // The placeholder is inflated anew on every call and ignores convertView. With 0
                // comments it shows the no-wall-post layout; with 3 comments it uses cell_gone.
                if (objects.size() == 0) {
                    convertView = inflater.inflate(R.layout.cell_no_wall_post, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.cell_gone, parent, false);
                }
                break;

            case COMMENT_CELL:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_comment, parent, false);
                    CommentViewHolder holder = new CommentViewHolder();
                    holder.avatar = (UserAvatar) convertView.findViewById(R.id.avatar);
                    holder.username = (TextView) convertView.findViewById(R.id.tv_username);
                    holder.timestamp = (TextView) convertView.findViewById(R.id.tv_timestamp);
                    holder.comment = (TextView) convertView.findViewById(R.id.tv_comment);
                    holder.item = (ImageView) convertView.findViewById(R.id.iv_item);
                    holder.giftBack = (ImageButton) convertView.findViewById(R.id.btn_gift_back);
                    holder.reply = (ImageButton) convertView.findViewById(R.id.btn_reply);
                    holder.delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
                    holder.footer = (ViewGroup) convertView.findViewById(R.id.rl_comment_footer);
                    holder.postContainer = convertView.findViewById(R.id.rl_post_container);

                    convertView.setTag(holder);
                }
                setUpCommentCell(position, convertView);
                break;
        }

        return convertView;
    }

    /**
     * Rebinds the profile row and replaces all of its listeners on each call, so new relationship
     * or activity values take effect once setProfile triggers a redraw.
     */
    private void setUpProfileCell(View view)
    {
        final ProfileInfo profileInfo = ((ProfileViewHolder) view.getTag()).profileInfo;

        // INVISIBLE rather than GONE keeps the row's space while no profile is set.
        if (profile == null) {
            profileInfo.setVisibility(View.INVISIBLE);

        } else {
            profileInfo.setVisibility(View.VISIBLE);
            profileInfo.setProfile(profile, null, 0);

            // Set up clickable buttons
            if (core.currentUser.getUserId() == profile.userId) {
                // Own profile: the avatar and the username and status editors act, while follow
                // and join get no listener. At click time the new username or status is read from
                // the view and sent together with the current value held in profile.
                profileInfo.setAvatarOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        delegate.onChangeAvatar();
                    }
                });
                profileInfo.setFollowUnfollowOnClickListener(null);
                profileInfo.setJoinButtonOnClickListener(null);
                profileInfo.setChangeUsernameOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String newUsername = profileInfo.getNewUsername();
                        delegate.onChangeUsername(profile.username, newUsername);
                    }
                });
                profileInfo.setChangeStatusOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String newStatus = profileInfo.getNewStatus();
                        delegate.onChangeStatus(profile.statusMessage, newStatus);
                    }
                });

            } else {
                // Another user's profile: the avatar reports it, and the follow button's action
                // depends on profile.relationship. 0 sends a request, 1 cancels one, 2 accepts one
                // and 3 opens messaging; any other value sets no new listener.
                profileInfo.setAvatarOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        delegate.onReportAvatar(profileUserId, profile.username);
                    }
                });

                if (profile.relationship == 0) {
                    profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            delegate.onSendRequest();
                        }
                    });

                } else if (profile.relationship == 3) {
                    profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            delegate.onSendMessage();
                        }
                    });

                } else if (profile.relationship == 2) {
                    profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            delegate.onAcceptRequest();
                        }
                    });

                } else if (profile.relationship == 1) {
                    profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            delegate.onCancelRequest();
                        }
                    });
                }

                // Join forwards the profile's activity type, subtype and id as they stand when
                // clicked.
                profileInfo.setJoinButtonOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        delegate.onJoinGame(profile.activityType, profile.activitySubType, profile.activityId);
                    }
                });
            }
        }
    }

    /**
     * Binds one comment row and sets every listener and visibility each time, because the row may
     * be a recycled view that showed another comment.
     */
    private void setUpCommentCell(int position, View view)
    {
        final CommentViewHolder tag = (CommentViewHolder) view.getTag();
        // Positions here are 2 or more, and getItem subtracts the two fixed rows.
        final Comment commentObject = getItem(position);

        tag.username.setText(commentObject.username);
        // The age is the server time, not the device clock, minus the post's timestamp, turned
        // into fuzzy text.
        tag.timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - commentObject.timestamp));

        // Strip a leading version prefix such as "v1.23:" if present
        if (commentObject.comment.length() >= 6 && commentObject.comment.substring(0, 6).matches("v\\d.\\d\\d:")) {
            // The length check keeps substring(0, 6) from throwing on comments shorter than six
            // characters, such as "Hi", which are shown whole.
            tag.comment.setText(commentObject.comment.substring(6));
        } else {
            tag.comment.setText(commentObject.comment);
        }

        tag.avatar.setUser(commentObject.userId);

        // Inside MainActivity, avatars of users other than the profile user open their profile
        if ((context instanceof MainActivity) && commentObject.userId != profileUserId) {
            tag.avatar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity) context).showUserProfile(commentObject.userId);
                }
            });
        } else {
            // Cleared so a recycled row does not keep another author's profile link.
            tag.avatar.setOnClickListener(null);
        }

        // An itemId of 0 means no gift, which hides both the image and the gift-back button. If
        // the catalogue has no entry for the id, the plain gift box is shown. Otherwise the asset
        // manager is asked for item_large_<id>, for example item_large_42 for id 42, and
        // gift_box_large is passed along with the name.
        if (commentObject.itemId != 0) {
            tag.item.setVisibility(View.VISIBLE);

            if (core.techTree.getItem(commentObject.itemId) == null) {
                tag.item.setImageResource(R.drawable.gift_box_large);
            } else {
                core.assetManager.setDrawable(tag.item, "item_large_" + commentObject.itemId, R.drawable.gift_box_large);
            }

            tag.giftBack.setVisibility(View.VISIBLE);
            tag.giftBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Gift back targets the comment's author, not the wall owner.
                    delegate.onShowItemDialog(commentObject.userId, commentObject.username);
                }
            });
        } else {
            tag.item.setVisibility(View.GONE);
            tag.giftBack.setVisibility(View.GONE);
        }

        tag.reply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reply opens a wall post to the comment author.
                delegate.onPostToWall(commentObject.userId, commentObject.username);
            }
        });

        // Only the dialog's positive button calls the comment manager, and only a successful
        // response removes the comment from the list. A failed request leaves the row in place and
        // shows a toast.
        tag.delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(ata.helpfish.R.string.app_name))
                        .setMessage(context.getResources().getString(R.string.delete_wall_post_confirmation));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        core.commentManager.deleteComment(commentObject.id, new RemoteClient.Callback<JSONObject>()
                        {
                            @Override
                            public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException
                            {
                                DebugLog.d(TAG, "Successfully deleted comment");
                                remove(commentObject);
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure)
                            {
                                DebugLog.e(TAG, "Failed to delete comment: " + failure.friendlyMessage);
                                Toast.makeText(getContext(), "Failed to delete wall post; please try again later.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });

        // A long press reports the post with the wall owner, author and comment id. Returning
        // false leaves the long click unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                delegate.onReportWallPost(profileUserId, commentObject.userId, commentObject.id);
                return false;
            }
        });

        // Hide footer for other users' profiles
        if (core.currentUser.getUserId() == profileUserId) {
            // Padding is given in dp and scaled by screen density. At density 2.0 this is 60 px,
            // and 8 px in the other branch.
            tag.footer.setVisibility(View.VISIBLE);

            // Make space at the bottom of the listview to accommodate footer
            view.findViewById(R.id.rl_post_container).setPadding(0, 0, 0, (int) (30 * core.getResources().getDisplayMetrics().density));
        } else {
            tag.footer.setVisibility(View.GONE);

            view.findViewById(R.id.rl_post_container).setPadding(0, 0, 0, (int) (4 * core.getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Replaces the profile and redraws every row, so the profile row and its listeners are rebuilt
     * from the new value. Passing null hides the row again.
     */
    public void setProfile(Profile newProfile)
    {
        profile = newProfile;
        notifyDataSetChanged();
    }

    public Profile getProfile()
    {
        return profile;
    }

    /**
     * With three comments the count is 5: the profile row, the placeholder, then comments at
     * positions 2 to 4.
     */
    @Override
    public int getCount()
    {
        // To make space for the profile cell and the empty wall cell
        return objects.size() + 2;
    }

    /**
     * Valid only for positions 2 and up; for example, position 4 maps to objects.get(2). Positions
     * 0 and 1 would give negative indexes, so only comment rows call this.
     */
    @Override
    public Comment getItem(int position)
    {
        // To account for the profile cell and the empty wall cell
        return objects.get(position - 2);
    }

    // New objects are sorted on arrival
    @Override
    public void addObjects(List<Comment> newObjects)
    {
        // Comments already present by equals are skipped. The list is re-sorted and redrawn only
        // when at least one comment was added, so an empty or all-duplicate batch changes nothing.
        boolean changed = false;
        for (int i = 0; i < newObjects.size(); i++) {
            if (!objects.contains(newObjects.get(i))) {
                changed = true;
                objects.add(newObjects.get(i));
            }
        }

        if (changed) {
            // Sort in descending time order (newest first)
            Collections.sort(objects, new Comparator<Comment>()
            {
                @Override
                public int compare(Comment lhs, Comment rhs)
                {
                    // Timestamps 100, 300, 200 sort to 300, 200, 100. Equal timestamps compare as
                    // 0, and because Collections.sort is stable they keep their insertion order.
                    if (lhs.timestamp > rhs.timestamp) {
                        return -1;
                    } else if (lhs.timestamp == rhs.timestamp) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        // A new header is inflated on every call rather than reusing convertView. The wall
        // header's post button writes to the wall owner and takes the username from profile, so it
        // does nothing until a profile is set.
        switch ((int) getHeaderId(position)) {
            case HEADER_WALL:
                view = inflater.inflate(R.layout.header_wall_post, parent, false);
                ((ImageButton) view.findViewById(R.id.btn_post_to_wall)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (profile != null) {
                            delegate.onPostToWall(profileUserId, profile.username);
                        }
                    }
                });
                break;

            default:
                // The profile row's header uses the cell_gone layout.
                view = inflater.inflate(R.layout.cell_gone, parent, false);
                break;
        }

        return view;
    }

    @Override
    public long getHeaderId(int position)
    {
        if (position == 0) {
            return HEADER_NONE;
        } else {
            return HEADER_WALL;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        switch (position) {
            case 0:
                return PROFILE_CELL;

            case 1:
                return EMPTY_CELL;

            default:
                return COMMENT_CELL;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of distinct values getItemViewType returns, three here. Otherwise
        // recycling could hand getView a view of the wrong kind, and the holder casts would fail.
        return 3;
    }

    // ---------------------------------------------------------------------------------------------

    public interface ProfileAdapterDelegate
    {
        /**
         * Implemented by the hosting screen. The adapter only forwards clicks, with ids and names
         * taken from the profile or comment bound to the row when it was drawn.
         */
        public void onSendMessage();

        public void onPostToWall(int userId, String username);

        public void onReportWallPost(int wallOwnerId, int postAuthorId, int commentId);

        public void onChangeAvatar();

        public void onChangeUsername(String oldUsername, String newUsername);

        public void onChangeStatus(String oldStatus, String newStatus);

        public void onReportAvatar(int userId, String username);

        public void onJoinGame(int activityType, int activitySubType, int activityId);

        public void onShowItemDialog(int userId, String username);

        public void onUnfriend();

        public void onSendRequest();

        public void onCancelRequest();

        public void onAcceptRequest();
    }
}

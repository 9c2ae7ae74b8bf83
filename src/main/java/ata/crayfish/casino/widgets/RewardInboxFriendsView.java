/*
 * Lists the user's friends for the reward inbox, one page at a time, in the default sort order.
 * The adapter's delegate asks relationshipManager for each page, passing through the limit, the
 * offset and the invalidated flag. getFriendsCallback appends each page and decides whether more
 * pages exist. On failure, it shows a retry button only when the list is still empty, and it
 * passes the failure on to the adapter.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.FriendsListAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class RewardInboxFriendsView extends RelationshipsView {
    private static final String TAG = RewardInboxFriendsView.class.getCanonicalName();

    private FriendsListAdapter friends;


    public RewardInboxFriendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProfileInfo, 0, 0);

        // The sort type is fixed to the default and is final, so the anonymous delegate can
        // capture it.
        final RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_DEFAULT;

        if (context instanceof MainActivity) {
            // The adapter and the friends text are set up only in a MainActivity; reset depends on
            // that setup.
            friends = new FriendsListAdapter(context, new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate() {
                @Override
                public void getPage(Integer offset, Integer limit, boolean invalidated) {
                    core.relationshipManager.getFriendsPacket(limit, offset, sortType, invalidated, getFriendsCallback);
                }
            }, 1);


            relationshipList.setAdapter(friends);

            noRelationItemText.setText(getResources().getString(R.string.no_friend));
        }


    }

    @Override
    public void reset() {
        super.reset();
        // The adapter is cleared after the base class has switched the view into its loading
        // state.
        friends.reset();
    }

    RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            // A null page and an empty page both end paging and show the no-friend background.
            if (result.array != null && result.array.size() > 0) {
                friends.addObjects(result.array);
                // For example, with a page size of 20, a page of 20 friends keeps paging open and
                // a page of 12 closes it.
                boolean hasMore = (result.array.size() >= friends.getPageSize()) ? true : false;
                friends.setAreMorePages(hasMore);
                relationshipList.setVisibility(RelativeLayout.VISIBLE);
            } else {
                friends.setAreMorePages(false);
                noRelationBkg.setVisibility(RelativeLayout.VISIBLE);
            }

            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve friends: " + failure.friendlyMessage);


            // Earlier pages stay visible after a later failure; the retry button appears only when
            // nothing has been loaded.
            if (friends.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve friends", Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(View.VISIBLE);
            }

            loadingIndicator.setVisibility(View.GONE);
            // The adapter also receives the failure, after the view has updated its own widgets.
            friends.onFailure(failure);
        }
    };
}

/*
 * Shows the player's friends as a paged list sorted by online status, and swaps in search results
 * when text is typed into a search bar supplied later through setSearchBar. The adapter's page
 * delegate asks the relationship manager for each page, and getFriendsCallback appends the
 * results. searchFriendsCallback instead replaces the whole list with one unpaged result set. Both
 * callbacks hide the shared loading indicator and either reveal the list or show the empty-state
 * text, while reset clears the adapter and the search text together.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class FriendsView extends RelationshipsView {
    private static final String TAG = FriendsView.class.getCanonicalName();
    private FriendsListAdapter friends;
    private EditText searchBar;

    public FriendsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProfileInfo, 0, 0);

        final RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_ONLINE;

        // The adapter is built only when the view is hosted by MainActivity; in any other context
        // friends stays null.
        if (context instanceof MainActivity) {
            this.friends = new FriendsListAdapter(context, new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate() {
                @Override
                public void getPage(Integer page, Integer pageSize, boolean refresh) {
                    // Every page request, first load or refresh, reports back through the same
                    // getFriendsCallback, so pages are appended in one place.
                    FriendsView.this.core.relationshipManager.getFriendsPacket(
                            pageSize, page, sortType, refresh, getFriendsCallback);
                }
            }, 0);
            this.relationshipList.setAdapter(this.friends);
        }
    }

    RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            if (result.array != null && result.array.size() > 0) {
                FriendsView.this.friends.addObjects(result.array);
                // A full page suggests more may follow: with a page size of 20, a reply of 20
                // friends keeps paging on, while a reply of 12 ends it.
                boolean moreFriendPages = result.array.size() >= FriendsView.this.friends.getPageSize();
                FriendsView.this.friends.setAreMorePages(moreFriendPages);
                relationshipList.setVisibility(View.VISIBLE);
            }
            else {
                // A null or empty page ends paging and shows the no-friends text in place of rows.
                FriendsView.this.friends.setAreMorePages(false);
                noRelationItemText.setText(getResources().getString(R.string.no_friend));
                noRelationBkg.setVisibility(View.VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to retrieve friends: " + error.friendlyMessage);

            // The toast and retry button appear only while no friends are listed yet, so a failed
            // later page raises no error prompt.
            if (FriendsView.this.friends.isEmpty()) {
                Toast.makeText(FriendsView.this.context, "Failed to retrieve friends",
                        Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(View.VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
            FriendsView.this.friends.onFailure(error);
        }
    };

    RemoteClient.Callback<PacketFriendPoll> searchFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            // Search results replace the list rather than extend it, so the old rows are dropped
            // before the new ones are added.
            FriendsView.this.friends.removeAllObjects();
            if (result.array != null && result.array.size() > 0) {
                FriendsView.this.friends.addObjects(result.array);
                relationshipList.setVisibility(View.VISIBLE);
            }
            else {
                noRelationItemText.setText(getResources().getString(R.string.no_friend_search_result));
                noRelationBkg.setVisibility(View.VISIBLE);
            }
            // A search returns a single set, so paging is always turned off afterwards, whatever
            // the result.
            FriendsView.this.friends.setAreMorePages(false);
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to search friends: " + error.friendlyMessage);

            if (FriendsView.this.friends.isEmpty()) {
                Toast.makeText(FriendsView.this.context, "Failed to search friends",
                        Toast.LENGTH_LONG).show();
                // Unlike a failed page load, a failed search keeps the retry button hidden.
                btnRetry.setVisibility(View.GONE);
            }
            loadingIndicator.setVisibility(View.GONE);
            FriendsView.this.friends.onFailure(error);
        }
    };

    /**
     * Typing only searches once this has been called after construction; each call adds another
     * text watcher to the given field.
     */
    public void setSearchBar(EditText searchBar, ImageView cancelIcon) {
        this.searchBar = searchBar;

        cancelIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsView.this.searchBar.setText("");
            }
        });

        // Cached friend-search results are dropped before the watcher starts issuing searches.
        this.core.relationshipManager.clearSearchFriendsCache();
        this.searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty call with no actual change is ignored.
                if (s.length() == 0 && start == 0 && before == 0 && count == 0) return;
                loadingIndicator.setVisibility(View.VISIBLE);
                // Every change that leaves text in the field sends a new search; clearing the
                // field resets the adapter instead of searching for an empty string.
                if (s.length() > 0) {
                    FriendsView.this.core.relationshipManager.searchFriends(
                            s.toString(), searchFriendsCallback);
                }
                else {
                    FriendsView.this.friends.reset();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    public void reset() {
        super.reset();
        this.friends.reset();
        // Clearing a non-empty search bar fires the watcher, which resets the adapter a second
        // time; an already empty bar hits the watcher's early return, so nothing more happens.
        if (this.searchBar != null) this.searchBar.setText("");
    }
}

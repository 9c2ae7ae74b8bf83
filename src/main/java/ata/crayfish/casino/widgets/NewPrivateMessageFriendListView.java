/*
 * Lists the user's friends in alphabetical order so a new private message can be started, loading
 * them page by page through a paginated adapter. The adapter's delegate requests each page as a
 * friends packet from the relationship manager. getFriendsCallback then appends the results,
 * decides whether more pages remain, and switches the list, empty-state, retry and loading views
 * inherited from RelationshipsView.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.NewPrivateMessageFriendListAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class NewPrivateMessageFriendListView extends RelationshipsView {
	private static final String TAG = NewPrivateMessageFriendListView.class.getCanonicalName();

	private NewPrivateMessageFriendListAdapter friends;

	public NewPrivateMessageFriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_ALPHABETICAL;
		
		// Outside MainActivity no adapter is created, so friends stays null and getAdapter returns
		// null.
		if (context instanceof MainActivity) {
			friends = new NewPrivateMessageFriendListAdapter(context, new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate() {
				@Override
				public void getPage(Integer pageStartIndex, Integer pageSize, boolean isPullToRefresh) {
					core.relationshipManager.getFriendsPacket(pageSize, pageStartIndex, sortType, isPullToRefresh, getFriendsCallback);
				}
			});
			relationshipList.setAdapter(friends);
			
			noRelationItemText.setText(getResources().getString(R.string.no_friend));
		}
	}

	RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
		@Override
		public void onSuccess(PacketFriendPoll response) throws RemoteClient.FriendlyException {
			if (response.array != null && response.array.size() > 0) {
				friends.addObjects(response.array);
				// A full page means more may follow: with a page size of 20, 20 results keep
				// paging and 12 stop it.
				boolean areMorePages = response.array.size() >= friends.getPageSize();
				friends.setAreMorePages(areMorePages);
				relationshipList.setVisibility(View.VISIBLE);
			} else {
				// A null or empty page ends paging and shows the empty-state background.
				friends.setAreMorePages(false);
				noRelationBkg.setVisibility(View.VISIBLE);
			}
			loadingIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(RemoteClient.Failure reason) {
			DebugLog.e(TAG, "Failed to retrieve friends: " + reason.friendlyMessage);

			// The toast and retry button appear only when nothing has loaded yet, but the adapter
			// hears of every failure.
			if (friends.isEmpty()) {
				Toast.makeText(context, "Failed to retrieve friends", Toast.LENGTH_LONG).show();
				btnRetry.setVisibility(View.VISIBLE);
			}
			loadingIndicator.setVisibility(View.GONE);
			friends.onFailure(reason);
		}
	};

	public NewPrivateMessageFriendListAdapter getAdapter() {
		return friends;
	}

	@Override
	public void reset() {
		// Clears the base view's state, then the adapter's.
		super.reset();
		friends.reset();
	}
}

/*
 * Shows friends as rows for starting a private message and fetches them page by page through a
 * PaginatedListDelegate as the list scrolls. getView requests the next page when a row near the
 * end is drawn. The loading flag set for each request stays set until the inherited addObjects,
 * setAreMorePages or onFailure clears it, which keeps requests from overlapping.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public class NewPrivateMessageFriendListAdapter extends PaginatedAdapter<Friend> {
	private static final String TAG = NewPrivateMessageFriendListAdapter.class.getCanonicalName();
	
	private static final int PAGE_SIZE = 25;

	public NewPrivateMessageFriendListAdapter(Context context,	List<Friend> objects, PaginatedListDelegate paginatedListDelegate) {
		super(context, R.layout.cell_relationship, objects, PAGE_SIZE, paginatedListDelegate);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This check runs before binding, so drawing a row near the end starts the next request.
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.cell_new_private_message, parent, false);
		}
		
		// Backgrounds alternate by position parity and are set on every bind, because recycled
		// rows keep their old background.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.clear); 
		} else {
			convertView.setBackgroundResource(R.color.alternate_cell_bg);
		}
		
		UserAvatar avatar = (UserAvatar) convertView.findViewById(R.id.avatar);
		TextView nameLabel = (TextView) convertView.findViewById(R.id.tv_name);
		RelativeLayout relationshipCell= (RelativeLayout) convertView.findViewById(R.id.rl_new_pm_cell);

		Friend friend = getItem(position);
		
		nameLabel.setText(friend.username);
		avatar.setUser(friend.userId);
		
		return convertView;
	}
	
	@Override
	public void reset() {
		if (objects != null) {
			clear();
		}
		page = initialPage;
		loadingNextPage = true;
		noMorePages = false;
		notifyDataSetChanged();
		loadPage(true);
	}
	
	@Override
	protected void loadNextPage() {
		page++;
		loadingNextPage = true;
		loadPage(false);
	}
	
	private void loadPage(boolean reload) {
		// The delegate receives an item offset, not a page number: page 2 with PAGE_SIZE 25 asks
		// for 25 items starting at index 50.
		int startIndex = page * pageSize;
		int itemsPerPage = pageSize;
		
		paginatedListDelegate.getPage(startIndex, itemsPerPage, reload);
	}
	
	
}

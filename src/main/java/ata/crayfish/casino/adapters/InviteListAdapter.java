/*
 * Shows a paginated list of friends in the shared relationship row layout, with one INVITE button
 * per row that sends that friend an invite to the app's current local activity. Binding a row may
 * first ask the superclass for the next page; then the common row is built, the functional button
 * is hidden and the relational button is set up as the invite button.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public class InviteListAdapter extends PaginatedRelationshipAdapter {
	
	private static final String TAG = InviteListAdapter.class.getCanonicalName();
	/**
	 * Page size handed to the superclass, which uses it when deciding whether a bound position
	 * needs the next page.
	 */
	private static final int PAGE_SIZE = 25;
	
	private CasinoApplication core = CasinoApplication.sharedApplication;
	
	public InviteListAdapter(Context context, List<Friend> objects, PaginatedListDelegate delegate) {
		super(context, objects, PAGE_SIZE, delegate);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Checked on every bind, so scrolling toward the end of the loaded friends requests more
		// while the current row is still drawn from data already present.
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}
		
		final Friend friend = getItem(position);
		
		View v = RelationshipAdapter.getViewCommon(context, position, convertView, parent, friend);

		v.findViewById(R.id.btn_functional).setVisibility(View.GONE);
		
		final CustomFontButton functionButton = (CustomFontButton) v.findViewById(R.id.btn_relational);
		// Visibility, enabled state, text and listener are all reset on every bind, because a
		// recycled row may arrive disabled by an earlier click for another friend.
		functionButton.setVisibility(View.VISIBLE);
		functionButton.setEnabled(true);
		functionButton.setText("INVITE");
		functionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// With no current local activity there is nothing to invite to, so the click is
				// ignored and the button stays enabled.
				if (core.currentLocalActivity == null) {
					return;
				}
				
				// The button is disabled while the request runs to stop repeat sends. Only a
				// failure re-enables it until the row is bound again, so a sent invite can't be
				// repeated from this row while it stays bound.
				functionButton.setEnabled(false);
				
				core.relationshipManager.sendActivityInvite(friend.userId, core.currentLocalActivity, new RemoteClient.Callback<Void>() {

					@Override
					public void onSuccess(Void response) throws RemoteClient.FriendlyException {
						DebugLog.d(TAG, "Successfully sent activity invite.");
						Toast.makeText(context, "Invited.", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFailure(RemoteClient.Failure failure) {
						DebugLog.e(TAG, "Failed to send activity invite: " + failure.toString());
						functionButton.setEnabled(true);
						Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		
		return v;
	}
}

/*
 * Shows a friend list for starting a private message: the list view and adapter come from the
 * embedded friend-list widget, and tapping a row opens a conversation with that friend through
 * MainActivity.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.NewPrivateMessageFriendListView;
import ata.crayfish.models.Friend;
import ata.crayfish.models.SimpleUser;

import itembox.crayfish.x.R;

public class NewPrivateMessageFragment extends BaseFragment{

	private static final String TAG = NewPrivateMessageFragment.class.getCanonicalName();
	
	private ListView list;
	private ListAdapter adapter;
	private ImageView background;
	private NewPrivateMessageFriendListView newPrivateMessageFriendListView;
	
	public NewPrivateMessageFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_private_message, container, false);
		background = (ImageView) view.findViewById(R.id.iv_background);
		
		newPrivateMessageFriendListView = (NewPrivateMessageFriendListView) view.findViewById(R.id.friends_view);
		// List and adapter are taken from the widget so the click handler can look a row up by its
		// position.
		list = newPrivateMessageFriendListView.getRelationshipList();
		adapter = newPrivateMessageFriendListView.getAdapter();

		
		//For low memory...
		try{
			// If loading the background drawable runs out of memory, the background resource is
			// cleared and the screen opens without the image instead of crashing.
			Drawable bgImage = getActivity().getResources().getDrawable(R.drawable.default_bg);
			background.setImageDrawable(bgImage);
		}catch(OutOfMemoryError e){
			background.setBackgroundResource(0);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index,
					long id) {
				// Each row item must be a Friend or this cast throws; its userId picks the
				// conversation to show.
				SimpleUser simpleUser=(Friend) adapter.getItem(index);
				core.mediaManager.playClick();
			
				((MainActivity)getActivity()).showConversation(simpleUser.userId);
				
			}
		});
		// Resets the widget on each creation of this view, after the click listener is attached.
		newPrivateMessageFriendListView.reset();
		return view;
	}



}

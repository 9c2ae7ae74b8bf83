/*
 * Lists notifications in a NoticeAdapter that starts empty and is filled from the notice manager.
 * Creating the view marks notices read, asks MainActivity to save the last seen id, and registers
 * for notice callbacks until onDestroyView; of those callbacks only onNoticeReceived acts, the
 * rest are empty.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.NoticeAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends BaseFragment implements NotificationListener {
	
	private static final String TAG = NotificationFragment.class.getCanonicalName();
	
	private NavBar navBar;
	private ImageView background;
	private NoticeAdapter noticeAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_notification, container, false);
		navBar = (NavBar) view.findViewById(R.id.nav_bar);
		background = (ImageView) view.findViewById(R.id.iv_background);
		noticeAdapter = new NoticeAdapter(getActivity(), new ArrayList<Notice>());
		
		// Runs on every creation of this view, so opening the screen alone marks notices read and
		// records the last seen id.
		core.noticeManager.setNoticesRead();
		
		((MainActivity)getActivity()).saveLastSeenId();
		
		ListView noticeList = (ListView) view.findViewById(R.id.lv_notifications);
		noticeList.setAdapter(noticeAdapter);
		core.noticeManager.addNotificationListener(this);
		
		//For low memory...
		try{
			// On an OutOfMemoryError while loading the background, the background resource is
			// cleared and the screen still opens.
			Drawable bgImage = getActivity().getResources().getDrawable(R.drawable.default_bg);
			background.setImageDrawable(bgImage);
		}catch(OutOfMemoryError e){
			background.setBackgroundResource(0);
		}
		
		// Existing notices are copied and sorted only when there are any; an empty list leaves the
		// adapter empty.
		if(core.noticeManager.getNotices().size() != 0){
			noticeAdapter.addObjects(core.noticeManager.getNotices());
			noticeAdapter.sortNotices();
		}
		
		return view;
	}

	@Override
	public void onLoadView() {
		super.onLoadView();
	}

	@Override
	public void onDestroyView() {
		// Unregisters the listener added in onCreateView so notices stop reaching this adapter
		// once its view is gone.
		core.noticeManager.removeNotificationListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void onFreeChipsCountChanged(int count) {
		
	}
	
	@Override
	public void onNoticeUnreadCountChanged(int count) {
		
	}

	@Override
	public void onUnreadConversationCountChanged(int count) {

	}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {

	}

	@Override
	public void onNoticeReceived(Notice notice) {

		// Passes the manager's whole notice list, not just the received notice, to addObjects.
		noticeAdapter.addObjects(core.noticeManager.getNotices());
	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> transientNotices) {

	}

	@Override
	public void onRewardInboxCountChanged(int count) {
	}

	@Override
	public void onFollowersCountChanged(int count) {
	}
}

/*
 * Abstract base for invite screens. The constructor inflates the layout from layoutID(), which
 * must contain the list, send, loading, filter and cancel ids looked up here. Send calls the
 * subclass's sendRequests, and typing in the filter passes the text to inviteViewAdapter's Filter.
 * loadInvites records the activity and fragment manager, and showNoInvites swaps the list for the
 * empty-state panel. Nothing is inflated in edit mode, so every field stays null there.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import ata.common.widget.CustomFontButton;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.adapters.InviteViewAdapter;

import itembox.crayfish.x.R;

/**
 * Base class for the invite screens that send out invitations
 *
 */
public abstract class InviteView extends RelativeLayout {

	protected CasinoApplication core;
	protected Context context;
	protected Activity activity;
	protected FragmentManager fm;

	protected ListView invitesList;
	/**
	 * Never assigned here: a subclass must set it before the filter text first changes, or the
	 * filter call fails.
	 */
	protected InviteViewAdapter inviteViewAdapter;
	protected CustomFontButton sendButton;
	protected ProgressBar loadingIndicator;
	protected LinearLayout invitesView;
	protected RelativeLayout noInvitesView;
	protected EditText invitesFilter;
	protected ImageButton cancelBtn;
	
	public InviteView(Context context, AttributeSet attr) {
		super(context, attr);
		if(!isInEditMode()) {
			this.context = context;
			core = CasinoApplication.sharedApplication;

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// layoutID() is called from this superclass constructor, before subclass fields are
			// initialised, so it should return a constant resource id.
			inflater.inflate(layoutID(), this, true);

			invitesList = (ListView) findViewById(R.id.lv_invites);
			sendButton = (CustomFontButton) findViewById(R.id.btn_invites_send);
			loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
			invitesView = (LinearLayout) findViewById(R.id.ll_invites_view);
			noInvitesView = (RelativeLayout) findViewById(R.id.rl_no_invites);

			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					core.mediaManager.playClick();
					sendRequests();
				}
			});
			
			invitesFilter = (EditText) findViewById(R.id.et_invites_filter);

			invitesFilter.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke refilters the adapter with the full current text.
					inviteViewAdapter.getFilter().filter(s);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			cancelBtn = (ImageButton) findViewById(R.id.btn_cancel_search);
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting empty text fires onTextChanged, so the adapter refilters with ""
					// through the watcher above.
					invitesFilter.setText("");
				}
			});
		}
	}
	
	public abstract void sendRequests();

	/**
	 * Retrieve the resource id of the layout xml to inflate.
	 */
	public abstract int layoutID();

	/**
	 * Only stores the activity and fragment manager in fields for subclasses to use; nothing is
	 * loaded here.
	 */
	public void loadInvites(Activity activity, FragmentManager fm) {
		this.activity = activity;
		this.fm = fm;
	}

	/**
	 * If there are no invites to show show a warning view
	 */
	public void showNoInvites() {
		// Hides both the spinner and the list so only the empty-state panel is visible.
		loadingIndicator.setVisibility(View.GONE);
		noInvitesView.setVisibility(View.VISIBLE);
		invitesView.setVisibility(View.GONE);
	}

}

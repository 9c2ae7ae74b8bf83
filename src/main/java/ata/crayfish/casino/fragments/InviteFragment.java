package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.crayfish.casino.widgets.ContactInviteView;
import ata.crayfish.casino.widgets.FacebookInviteView;

import itembox.crayfish.x.R;

/**
 * Shows either contact invites or Facebook friend invites, depending on showingContacts.
 */
public class InviteFragment extends BaseFragment {

    private static final String TAG = InviteFragment.class.getCanonicalName();
    private static final String FACEBOOK_LINKED = "facebook_linked";

	
	private ImageView background;
	private RelativeLayout inviteView;
	
	private ContactInviteView contactInviteView;
	private FacebookInviteView fbInviteView;

    private String smsContent = "";
	private boolean showingContacts = false;
	
	/**
	 * Constructor for an Invite Fragment.
	 */
	public InviteFragment() {
	}

	/**
	 * Constructor for an Invite Fragment.
	 * 
	 * @param smsContent Content of the SMS invite.
	 * @param contacts True if showing contacts, false if showing Facebook friends.
	 */
	public InviteFragment(String smsContent, boolean contacts) {
		// Both values go into the saved Bundle and are restored when the fragment is
		// recreated through the empty constructor.
		this.smsContent = smsContent;
		this.showingContacts = contacts;
	}
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		// savedInstance is null on first creation, and the constructor's smsContent is kept.
		if(savedInstance!=null){
            smsContent = savedInstance.getString("smsContent");
            showingContacts = savedInstance.getBoolean("showingContacts", showingContacts);
		}
	}
	
	/**
	 * Called when view for fragment is created, loads views to variables.
	 * 
	 * @param inflater LayoutInflater for this Fragment.
	 * @param container ViewGroup to use to inflate this Fragment.
	 * @param savedInstanceState If nonnull, the Fragment is being remade from a stored state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_referral_invite, container, false);		 
		if(savedInstanceState!=null){
           smsContent = savedInstanceState.getString("smsContent");
		}
		background = (ImageView) view.findViewById(R.id.iv_background);
		inviteView = (RelativeLayout) view.findViewById(R.id.rl_invite_view);
		
		// Only one invite view is created; the other field stays null.
		if(showingContacts){
			contactInviteView = new ContactInviteView(getActivity(), null);
			contactInviteView.loadInvites(getActivity(), fm);
			inviteView.addView(contactInviteView);
		}
		else{
			fbInviteView = new FacebookInviteView(getActivity(), null);
			fbInviteView.loadInvites(getActivity(), fm);
			inviteView.addView(fbInviteView);
		}

        // Decoding a large background can run out of memory. The fragment then shows no background
        // instead of crashing.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch(OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }
		return view;
	}
	
	/**
	 * Saves this Fragment to make it persistent through lifecycle changes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Guards against a null Bundle so smsContent can always be written.
		if(outState == null){outState = new Bundle();}
		outState.putString("smsContent", smsContent);
		outState.putBoolean("showingContacts", showingContacts);
		super.onSaveInstanceState(outState);
	}

}

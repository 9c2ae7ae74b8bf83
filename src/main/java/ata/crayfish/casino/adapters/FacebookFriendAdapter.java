package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.FacebookFriend;
import ata.crayfish.casino.models.PlayerInvite;

import com.facebook.AccessToken;
import com.loopj.android.image.SmartImageView;

import itembox.crayfish.x.R;

import java.util.List;
import java.util.Locale;

/**
 * Shows Facebook friends in the invite list. Rows come from InviteViewAdapter; this class only
 * changes the picture and the phone field.
 */
public class FacebookFriendAdapter extends InviteViewAdapter {

    private static final String TAG = FacebookFriendAdapter.class.getCanonicalName();

	/**
	 * Constructor for a new FacebookFriendAdapter.
	 * 
	 * @param context Context object from Activity or Fragment.
	 * @param playerResultList List of all friends to be shown.
	 * @param inviteListener Listener to alert when friends are selected.
	 */
	public FacebookFriendAdapter(Context context, List<PlayerInvite> playerResultList, InviteAdapterListener inviteListener) {
		super(context, playerResultList, inviteListener);
	}
	
	/**
	 * Builds a view for a Facebook friend.
	 * 
	 * @param position Current friend to show in the list.
	 * @param convertView Reuses a view if possible.
	 * @param parent Parent view (should not be null).
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
        // Every item must be a FacebookFriend; any other PlayerInvite throws ClassCastException
        // here.
        FacebookFriend current = (FacebookFriend) getItem(position);
		// grab the views.
		SmartImageView phonePicture = (SmartImageView) row.findViewById(R.id.iv_thumbnail);
		
		// use default image
		phonePicture.setImageResource(R.drawable.avatar_0);
        // The avatar placeholder set above covers a recycled row's old picture until this URL
        // loads. The URL needs an active session for its token. For id 42 it is
        // .../42/picture?type=square&access_token=<token>.
        String profileUrl = String.format(Locale.US, "https://graph.facebook.com/%s/picture?type=square&access_token=%s", current.getId(), AccessToken.getCurrentAccessToken().getToken());
        phonePicture.setImageUrl(profileUrl);

        // FB invites don't have phone numbers.
        row.findViewById(R.id.tv_phone_number).setVisibility(View.GONE);
		return row;
	}
}

/*
 * Adds address-book details to the rows built by InviteViewAdapter. The inherited row is built
 * first, then its thumbnail is set from the contact's image URI or a default avatar, and the phone
 * number is formatted for display.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.AddressBookContact;
import ata.crayfish.casino.models.PlayerInvite;

import com.loopj.android.image.SmartImageView;

import itembox.crayfish.x.R;

import java.util.List;

public class ContactsAdapter extends InviteViewAdapter { 
	private static final String TAG = ContactsAdapter.class.getCanonicalName();

	public ContactsAdapter(Context context, List<PlayerInvite> objects, InviteAdapterListener listener) {
		super(context, objects, listener);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		// Every item in this adapter must be an AddressBookContact; any other PlayerInvite would
		// fail this cast.
		AddressBookContact contact = (AddressBookContact)getItem(position);
		
        SmartImageView thumbnail = (SmartImageView) row.findViewById(R.id.iv_thumbnail);

        if (contact.getUri() != null) {
        	thumbnail.setImageURI(Uri.parse(contact.getUri()));
        } else {
        	thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.avatar_0));
        }
        
        TextView phoneNumber = (TextView) row.findViewById(R.id.tv_phone_number);
        // Formatted with the platform's PhoneNumberUtils.
        phoneNumber.setText(PhoneNumberUtils.formatNumber(contact.getPhone()));
		
		return row;
	}
}

/*
 * Fills one inbox row per Conversation: the other user's name and avatar, the text of the message
 * at index 0, and its age, which is current server time minus that message's timestamp, formatted
 * as a fuzzy duration. Rows alternate background by position, and one colour, picked by whether
 * any messages are unread, is applied to all three labels.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.private_message.Conversation;

import itembox.crayfish.x.R;

import java.util.List;

public class InboxConversationAdapter extends BaseAdapter<Conversation> {

	private Context context;
	
	public InboxConversationAdapter(Context context, List<Conversation> conversations) {
		super(context, R.layout.cell_inbox_conversation, conversations);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is, so every field below is rewritten on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_inbox_conversation, parent, false);
		}
		
		UserAvatar avatar = (UserAvatar) convertView.findViewById(R.id.avatar);
		TextView username = (TextView) convertView.findViewById(R.id.tv_username);
		TextView messageContent = (TextView) convertView.findViewById(R.id.tv_message_preview);
		TextView timestamp = (TextView) convertView.findViewById(R.id.tv_timestamp);
		
		Conversation conversation = getItem(position);
		username.setText(conversation.otherUsername);
		// Both the age and the preview read messages.get(0), so a conversation with no messages
		// throws IndexOutOfBoundsException here.
		timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - conversation.messages.get(0).timestamp));
		messageContent.setText(conversation.messages.get(0).message);
		avatar.setUser(conversation.otherUserId);
		
		// Even positions get a clear background and odd ones the alternate colour; both branches
		// set it because a recycled row keeps its old background.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.clear);
		} else {
			convertView.setBackgroundResource(R.color.alternate_cell_bg);
		}
		
		// Any unread count above zero picks the unread colour, e.g. 3 unread gives the unread
		// colour and 0 gives the read colour.
		int color = conversation.unreadMessagesCount > 0 ? 
				context.getResources().getColor(R.color.pm_inbox_username_unread) : context.getResources().getColor(R.color.pm_inbox_username_read);
		username.setTextColor(color);
		messageContent.setTextColor(color);
		timestamp.setTextColor(color);
		
		return convertView;
	}
	
}

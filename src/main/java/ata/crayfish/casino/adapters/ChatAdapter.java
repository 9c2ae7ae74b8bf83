/*
 * Binds chat messages to list rows, reusing a ChatCellViewHolder stored as each row's tag. Each
 * row shows the username in the message's own colour or a default, an age computed from the
 * current server time, and the text. The loading spinner is hidden on every bind and can be shown
 * through the holder's setLoading.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.models.ActivityChat;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * Adapter to display chat messages in a ListView.
 */

public class ChatAdapter extends BaseAdapter<ActivityChat> {
	private Context context;
	
	public ChatAdapter(Context context, List<ActivityChat> objects) {
		super(context, R.layout.cell_chat, objects);
		this.context=context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   
        ChatCellViewHolder holder = null;
        
        // A new row is inflated when none is given or when the recycled view's tag is not a chat
        // holder, for example a view inflated from another layout.
        if (convertView == null || !(convertView.getTag() instanceof ChatCellViewHolder)) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_chat, parent, false);
            holder = new ChatCellViewHolder(convertView);
            convertView.setTag(holder);
        }
        
        ActivityChat chat = getItem(position);
        holder = (ChatCellViewHolder)convertView.getTag();
        holder.username.setText(chat.username);
        
        int defaultRGB = getContext().getResources().getColor(R.color.chat_username);
        int usernameRGB = chat.username_rgb;
        // A zero colour means none is set, so the resource default is used. Otherwise the alpha
        // byte is forced to opaque: 0x3366CC becomes 0xFF3366CC.
        int rgb = usernameRGB != 0 ? 0xFF000000 | usernameRGB : defaultRGB;
        holder.username.setTextColor(rgb);
         
        // The age is the server's current time minus the message timestamp, formatted as a fuzzy
        // duration.
        holder.timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - chat.timestamp));
        holder.text.setText(chat.message);
        // Cleared on every bind so a recycled row never keeps a spinner from its previous message.
        holder.progressBar.setVisibility(View.GONE);

        return convertView;
	}

    /**
     * ViewHolder for views in the adapter.
     */
    public static class ChatCellViewHolder {
        final TextView username;
        final TextView timestamp;
        final TextView text;
        final ProgressBar progressBar;

        public ChatCellViewHolder(View parent) {
            this.username = (TextView) parent.findViewById(R.id.tv_chat_username);
            this.timestamp = (TextView) parent.findViewById(R.id.tv_chat_timestamp);
            this.text = (TextView) parent.findViewById(R.id.tv_chat_text);
            this.progressBar = (ProgressBar) parent.findViewById(R.id.pb_chat_progress_bar);
        }

        /**
         * Control if the chat view should be loading
         * @param isLoading True if the cell is loading, false otherwise.
         */
        public void setLoading(boolean isLoading) {
            if(isLoading) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Shows a private-message conversation as a list with three row kinds: the user's own messages,
 * the other party's messages with avatar and name, and day separators. addObjects inserts a null
 * entry before the first message and whenever a message falls on a different calendar day than the
 * entry before it. getView treats each null as a separator labelled with the date of the entry
 * after it.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.ATAApplication;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.private_message.PrivateMessage;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ConversationMessageAdapter extends BaseAdapter<PrivateMessage> {
    private static final int TYPE_ITEM_MESSAGE_SELF = 0;
    private static final int TYPE_ITEM_MESSAGE_FRIEND = 1;
    private static final int TYPE_SEPARATOR = 2;

    private Context context;
    private LayoutInflater inflater;
    private String username;
    /**
     * Records the list positions of the separator entries; positions shift if entries before them
     * are removed.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	public ConversationMessageAdapter(Context context, List<PrivateMessage> objects) {
		super(context, R.layout.cell_conversation_message, objects);
		this.context=context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public void setUsername(String u){
        username = u;
    }
	
    @Override
    public synchronized void 	addObjects(List<PrivateMessage> collection){
        for (PrivateMessage pm : collection){
            if(objects.size() == 0){
                addSectionHeaderItem();
            }else{
                List<PrivateMessage> pms = objects;
                final PrivateMessage up = pms.get(pms.size()-1);
                if(up != null){
                    final Calendar prevDay = Calendar.getInstance();
                    // Timestamps are seconds, multiplied as long values to get milliseconds
                    // without int overflow.
                    prevDay.setTimeInMillis(1000L * (long)up.timestamp);

                    final Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(1000L * (long)pm.timestamp);

                    // Days are compared by year and day of year in the device's default time zone.
                    final boolean isNewDay = prevDay.get(Calendar.YEAR) != day.get(Calendar.YEAR) || prevDay.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR);

                    if(isNewDay)
                        addSectionHeaderItem();
                }
            }
            objects.add(pm);
        }

        notifyDataSetChanged();

    }

    public void addSectionHeaderItem() {
        // A null entry marks a separator; getItemViewType maps null to TYPE_SEPARATOR.
        objects.add(null);
        sectionHeader.add(objects.size() - 1);
        notifyDataSetChanged();
    }

    private String formatTimestamp(int ts) {
        // Messages older than 12 hours show the clock time (e.g. 9:41 PM),
        // newer ones a fuzzy time since (e.g. 10hr4m ago)
        int now = ATAApplication.sharedApplication.getCurrentServerTime();
        int diff = now - ts;
        // 12 hours is 43200 seconds. Older messages show the clock time, newer ones a fuzzy time
        // since.
        if( diff > 12*60*60) {
            Date d = new Date(ts*1000L);
            return new SimpleDateFormat("h:mm a").format(d);
        }
        return Utility.formatFuzzyTimeSince(ts);
    }

    @Override
    public int getItemViewType(int position) {
        PrivateMessage pm = getItem(position);
        if(pm == null){
            return TYPE_SEPARATOR;
        }
        return pm.fromUserId == core.currentUser.userId ? TYPE_ITEM_MESSAGE_SELF : TYPE_ITEM_MESSAGE_FRIEND;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three type constants 0 to 2 so the list only recycles a view into a row
        // of the same type.
        return 3;
    }

	@Override
	public View getView(int position, View cv, ViewGroup parent) {
        final PrivateMessage message = getItem(position);
		int type = getItemViewType(position);
        switch (type){
            case TYPE_ITEM_MESSAGE_SELF:
                if(cv == null){
                    cv = inflater.inflate(R.layout.cell_conversation_message_self, parent, false);
                }
                TextView timeSelf = (TextView) cv.findViewById(R.id.tv_time);
                TextView msgSelf = (TextView) cv.findViewById(R.id.tv_message);
                timeSelf.setText(formatTimestamp(message.timestamp));
                msgSelf.setText(message.message);
                break;
            case TYPE_ITEM_MESSAGE_FRIEND:
                if(cv == null){
                    cv = inflater.inflate(R.layout.cell_conversation_message, parent, false);
                }
                UserAvatar avatar = (UserAvatar) cv.findViewById(R.id.avatar);
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter's context has to be a MainActivity for the avatar tap to
                        // open the sender's profile.
                        MainActivity m = (MainActivity) getContext();
                        m.showUserProfile(message.fromUserId);
                    }
                });

                TextView time = (TextView) cv.findViewById(R.id.tv_time);
                TextView msg = (TextView) cv.findViewById(R.id.tv_message);
                TextView user = (TextView) cv.findViewById(R.id.tv_username);

                avatar.setUser(message.fromUserId);
                // Every friend message shows the single name given through setUsername.
                user.setText(username);
                time.setText(formatTimestamp(message.timestamp));
                msg.setText(message.message);
                break;
            case TYPE_SEPARATOR:
                if(cv == null){
                    cv = inflater.inflate(R.layout.cell_conversation_message_day, parent, false);
                }

                TextView tv = (TextView) cv.findViewById(R.id.tv_day);
                // A separator takes its date from the next entry, so it relies on a message
                // following it.
                PrivateMessage nextDay = getItem(position+1);

                final Calendar day = Calendar.getInstance();
                day.setTimeInMillis(1000L * (long)nextDay.timestamp);

                // The label shows the abbreviated weekday, the two-digit day and the abbreviated
                // month.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM");
                tv.setText(dateFormat.format(day.getTime()));
                break;
        }

		return cv;
	}
}

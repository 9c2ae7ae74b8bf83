/*
 * Abstract base for lists of Friend rows. getView binds each row through the static getViewCommon,
 * which subclasses can also call. addObjects merges in new friends, skipping ones already present,
 * then calls the subclass's sortObjects before redrawing. getViewCommon leaves both action buttons
 * hidden, without listeners and enabled, so a subclass shows and wires only the buttons it needs
 * after it returns.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public abstract class RelationshipAdapter extends BaseAdapter<Friend>
{
    private static final String TAG = RelationshipAdapter.class.getCanonicalName();

    public RelationshipAdapter(Context context, List<Friend> objects)
    {
        super(context, R.layout.cell_relationship, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Friend friend = getItem(position);
        return getViewCommon(context, position, convertView, parent, friend);
    }
    
    /**
     * Stored as the row's tag; subclasses read it back from the returned view to set up the
     * buttons.
     */
    protected static class RelationshipCellViewHolder
    {
        UserAvatar avatar; 
        TextView username;
        TextView vipLevel;
        ImageView onlineIndicator;
        ProgressBar loadingIndicator;
        CustomFontButton functionButton;
        CustomFontButton relationButton;
        TextView collectAmount;
        ImageView coinPop;
        RelativeLayout friendCell;
    }
    
    /**
     * Static, so it needs no adapter instance and takes the context as a parameter. Every shown
     * field is set on each call because the row may be recycled from another friend.
     */
    protected static View getViewCommon(Context context, int position, View convertView, ViewGroup parent, Friend friend)
    {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_relationship, parent, false);
            RelationshipCellViewHolder holder = new RelationshipCellViewHolder();
            holder.avatar = (UserAvatar) convertView.findViewById(R.id.avatar);
            holder.username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.vipLevel = (TextView) convertView.findViewById(R.id.tv_vip_level);
            holder.onlineIndicator = (ImageView) convertView.findViewById(R.id.iv_online_status);
            holder.functionButton = (CustomFontButton) convertView.findViewById(R.id.btn_functional);
            holder.relationButton = (CustomFontButton) convertView.findViewById(R.id.btn_relational);
            holder.coinPop = (ImageView) convertView.findViewById(R.id.iv_coin_pop);
            holder.collectAmount = (TextView) convertView.findViewById(R.id.tv_collect_amount_anim);
            holder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.pb_loading_indicator);
            holder.friendCell = (RelativeLayout) convertView.findViewById(R.id.rl_friend_cell);
            convertView.setTag(holder);
        }
        
        RelationshipCellViewHolder holder = (RelationshipCellViewHolder) convertView.getTag();
        
        // Rows alternate backgrounds: positions 0, 2 and 4 are clear, while positions 1 and 3 use
        // the alternate cell colour.
        if (position % 2 == 0) {
            holder.friendCell.setBackgroundResource(R.color.clear);
        } else {
            holder.friendCell.setBackgroundResource(R.color.alternate_cell_bg);
        }

        holder.loadingIndicator.setVisibility(View.GONE);

        holder.username.setText(friend.username);
        holder.vipLevel.setText(String.valueOf(friend.slotLevel));

        // Only isOnline equal to 2 shows the online icon; any other value shows offline.
        if (friend.isOnline == 2) {
            holder.onlineIndicator.setImageDrawable(context.getResources().getDrawable(R.drawable.status_on));
        } else {
            holder.onlineIndicator.setImageDrawable(context.getResources().getDrawable(R.drawable.status_off));
        }

        holder.avatar.setUser(friend);

        holder.functionButton.setVisibility(View.GONE);
        holder.functionButton.setOnClickListener(null);
        holder.functionButton.setEnabled(true);

        holder.relationButton.setVisibility(View.GONE);
        holder.relationButton.setOnClickListener(null);
        holder.relationButton.setEnabled(true);

        // The collect-amount text is hidden on every bind as well.
        holder.collectAmount.setVisibility(View.GONE);

        return convertView;
    }
    
    // New objects are sorted on arrival
    @Override
    public void addObjects(List<Friend> newObjects)
    {
        // Friends already present by equals are skipped. Sorting and redrawing happen only if at
        // least one friend was added.
        boolean changed = false;

        for (Friend newObject : newObjects) {
            if (!objects.contains(newObject)) {
                objects.add(newObject);
                changed = true;
            }
        }

        if (changed) {
            sortObjects();
            notifyDataSetChanged();
        }
    }

    /**
     * Defines the row order; it runs after new friends are merged and before the list is redrawn.
     */
    public abstract void sortObjects();
}

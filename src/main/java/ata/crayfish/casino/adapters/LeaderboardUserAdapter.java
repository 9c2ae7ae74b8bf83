/*
 * Renders leaderboard entries in a list, drawing each one either as a divider or as a user row.
 * getItemViewType marks an entry as a divider when its username is null, and getView uses that
 * type to pick a layout, so the list only hands a recycled divider view back to divider rows. User
 * rows cache their child views in a ViewHolder stored as the view tag. They are then filled with
 * rank, rank icon, avatar, name and formatted value, and the current user's row gets a highlight
 * colour instead of the alternating stripes.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.widgets.UserAvatar;

import itembox.crayfish.x.R;

import java.util.List;

public class LeaderboardUserAdapter extends BaseAdapter<LeaderboardUser> {
	private static final String TAG = LeaderboardUserAdapter.class.getCanonicalName();
	
	private CasinoApplication core = CasinoApplication.sharedApplication;
	
	/**
	 * View type ids must stay within 0 to getViewTypeCount() minus 1, which is 0 and 1 here.
	 */
	private static final int CELL_USER = 0, CELL_DIVIDER = 1;
	
	public LeaderboardUserAdapter(Context context, List<LeaderboardUser> leaderboardUsers) {
		super(context, R.layout.cell_leaderboard_user, leaderboardUsers);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		LeaderboardUser user = getItem(position);
		if (user.username == null) {
			return CELL_DIVIDER;
		} else {
			return CELL_USER;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Divider rows bind no data, so a recycled divider view is returned unchanged and never
		// carries a ViewHolder.
		if (getItemViewType(position) == CELL_DIVIDER) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_leaderboard_divider, parent, false);
			}
			return convertView;
		}
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.cell_leaderboard_user, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.userRankLabel = (TextView) convertView.findViewById(R.id.tv_user_rank);
			holder.userRankIcon = (ImageView) convertView.findViewById(R.id.iv_user_rank);
			holder.userAvatar = (UserAvatar) convertView.findViewById(R.id.ua_avatar);
			holder.usernameLabel = (TextView) convertView.findViewById(R.id.tv_username);
			holder.userValueLabel = (TextView) convertView.findViewById(R.id.tv_user_value);

			
			// The holder is attached only when a user view is inflated, so later binds of a
			// recycled user view skip the findViewById lookups.
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		LeaderboardUser leaderboardUser = getItem(position);
		
		// The row whose userId matches the signed-in user gets the title colour and dark text.
		// Other rows get white text and a background chosen by position parity, so position 3 gets
		// alternate_cell_bg. Text colours are set in both branches because a recycled view keeps
		// whatever colours its last row used.
		if (leaderboardUser.userId == core.currentUser.userId) {
			convertView.setBackgroundResource(R.color.leaderboard_title);
			holder.usernameLabel.setTextColor(context.getResources().getColor(R.color.black_overlay));
			holder.userValueLabel.setTextColor(context.getResources().getColor(R.color.black_overlay));
			holder.userRankLabel.setTextColor(context.getResources().getColor(R.color.black_overlay));
		} else {
			holder.usernameLabel.setTextColor(context.getResources().getColor(R.color.white));
			holder.userValueLabel.setTextColor(context.getResources().getColor(R.color.white));
			holder.userRankLabel.setTextColor(context.getResources().getColor(R.color.white));
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.color.clear); 
			} else {
	    		convertView.setBackgroundResource(R.color.alternate_cell_bg);
			}
		}
		
		
		// A missing rank is treated as 0, which shows "N/A" and falls to the default case,
		// clearing the icon with resource id 0. Ranks 1, 2 and 3 each get their own icon.
		Integer rank = leaderboardUser.rank;
		if (rank == null) {
			rank = 0;
		}
		holder.userRankLabel.setText(rank == 0 ? "N/A" : String.valueOf(rank));
		switch (rank) {
			case 1:
				holder.userRankIcon.setImageResource(R.drawable.leaderboard_1_icon);
				break;
				
			case 2:
				holder.userRankIcon.setImageResource(R.drawable.leaderboard_2_icon);
				break;
				
				
			case 3:
				holder.userRankIcon.setImageResource(R.drawable.leaderboard_3_icon);
				break;
			
			default:
				holder.userRankIcon.setImageResource(0);
		}
		
		holder.userAvatar.setUser(leaderboardUser.userId);
		holder.usernameLabel.setText(leaderboardUser.username);
		// The value is truncated to a long before it is formatted.
		holder.userValueLabel.setText(Utility.formatDecimal(leaderboardUser.value.longValue(), false));
		
		return convertView;
	}	
	
	static private class ViewHolder {
		public TextView userRankLabel;
		public ImageView userRankIcon;
		public UserAvatar userAvatar;
		public TextView usernameLabel;
		public TextView userValueLabel;
	}
}

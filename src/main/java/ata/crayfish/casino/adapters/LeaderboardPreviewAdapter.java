/*
 * Presents leaderboard previews followed by category names as a single list, implementing
 * ListAdapter directly with its own observer registry. A position below the leaderboard count maps
 * into leaderboards and any later one into categories, offset by that count. Previews with a
 * slotMachineId use a weekly layout with slot art and up to three rewards, other previews a plain
 * titled layout, and categories a third layout whose reward comes from rewardMap. The add methods
 * append only new entries and then invalidate observers.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ata.common.widget.CustomFontTextView;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.utility.ActivityUtils;
import ata.crayfish.casino.widgets.UserAvatar;

import itembox.crayfish.x.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LeaderboardPreviewAdapter implements ListAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = LeaderboardPreviewAdapter.class.getCanonicalName();

	/**
	 * View type ids must lie in 0 to getViewTypeCount() minus 1, here 0 to 2, so the list keeps
	 * separate recycling pools per layout.
	 */
	public static final int LEADERBOARD_CELL = 0;
	public static final int CATEGORY_CELL = 1;
	public static final int WEEKLY_CELL = 2;

	private final Context context;
	/**
	 * Both lists are stored as given, so the add methods also grow the caller's lists.
	 */
	private List<LeaderboardPreview> leaderboards;
	private List<String> categories;
	/**
	 * Registered observers are notified only by the two add methods, and only when something was
	 * appended.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	private CasinoApplication core;

	public LeaderboardPreviewAdapter(final Context context, List<LeaderboardPreview> leaderboards, List<String> categories) {
		this.context = context;
		this.leaderboards = leaderboards;
		this.categories = categories;
		core = CasinoApplication.sharedApplication;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		// Leaderboards and categories are counted together: 2 previews and 3 categories give 5
		// rows.
		return this.leaderboards.size() + this.categories.size();
	}

	@Override
	public Object getItem(int position) {
		Object result;
		// With 2 previews, position 1 returns leaderboards[1] and position 3 returns
		// categories[1].
		if (this.leaderboards.size() > position) {
			result = this.leaderboards.get(position);
		} else {
			result = this.categories.get(position - this.leaderboards.size());
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and shift when previews are added ahead of categories, which is why
		// hasStableIds returns false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType can return: weekly, plain
		// leaderboard and category.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int result;
		if (position < this.leaderboards.size()) {
			// weekly cells use a different layout, so they must not be recycled as plain leaderboard cells
			result = this.leaderboards.get(position).slotMachineId != null ? WEEKLY_CELL : LEADERBOARD_CELL;
		} else {
			result = CATEGORY_CELL;
		}
		return result;
	}

	@Override
	public boolean isEmpty() {
		return this.leaderboards.size() + this.categories.size() == 0;
	}

	/**
	 * Appends previews not already present, keeping order; since previews come first, each
	 * addition moves every category row down by one.
	 */
	public void addLeaderboards(final Collection<LeaderboardPreview> leaderboards) {
		boolean hasChanged = false;
		for (final LeaderboardPreview l : leaderboards) {
			if (!this.leaderboards.contains(l)) {
				this.leaderboards.add(l);
				hasChanged = true;
			}
		}

		if (hasChanged) {
			dataSetObservable.notifyInvalidated();
		}
	}

	/**
	 * Appends only category names not already present, using exact, case-sensitive string
	 * equality.
	 */
	public void addCategories(final Collection<String> categories) {
		boolean hasChanged = false;
		for (final String c : categories) {
			if (!this.categories.contains(c)) {
				this.categories.add(c);
				hasChanged = true;
			}
		}

		if (hasChanged) {
			dataSetObservable.notifyInvalidated();
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		// Weekly and plain previews both go to getViewLeaderboard, which picks the layout itself
		// from slotMachineId.
		if (getItemViewType(position) != CATEGORY_CELL) {
			result = getViewLeaderboard(position, convertView, parent);
		} else {
			result = getViewCategory(position, convertView, parent);
		}
		return result;
	}

	/**
	 * Read at bind time by getViewCategory using the uppercased category name as key, so keys must
	 * be uppercase to match.
	 */
	public HashMap<String, Integer> rewardMap = new HashMap<String, Integer>();

	public View getViewLeaderboard(int position, View convertView, ViewGroup parent) {
		final LeaderboardPreview leaderboard = (LeaderboardPreview) getItem(position);

		// The layout is chosen only at inflation; a recycled view fits the row because
		// getItemViewType keeps weekly and plain rows in separate pools.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final LeaderboardViewHolder holder = new LeaderboardViewHolder();

			if (leaderboard.slotMachineId != null) {
				convertView = inflater.inflate(R.layout.cell_leaderboard_preview_weekly, parent, false);
				holder.slotBackground = (ImageView) convertView.findViewById(R.id.iv_slot_background);
				holder.slotLogo = (ImageView) convertView.findViewById(R.id.iv_slot_logo);
				holder.tournamentBanner = (ImageView) convertView.findViewById(R.id.iv_tournament_banner);

				// Reward and slot fields exist only in the weekly layout, so they stay null in
				// holders for plain rows.
				holder.rewards[0] = (CustomFontTextView) convertView.findViewById(R.id.tv_reward_1);
				holder.rewards[1] = (CustomFontTextView) convertView.findViewById(R.id.tv_reward_2);
				holder.rewards[2] = (CustomFontTextView) convertView.findViewById(R.id.tv_reward_3);
				
				holder.rewardViews[0] = convertView.findViewById(R.id.rl_reward_1);
				holder.rewardViews[1] = convertView.findViewById(R.id.rl_reward_2);
				holder.rewardViews[2] = convertView.findViewById(R.id.rl_reward_3);

			} else {
				convertView = inflater.inflate(R.layout.cell_leaderboard_preview, parent, false);
				// Only the plain layout sets a title, which is why the title is null-checked
				// below.
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			}

			holder.rank = (TextView) convertView.findViewById(R.id.tv_user_rank);
			holder.rankLabel = (TextView) convertView.findViewById(R.id.tv_user_rank_label);
			holder.currentUser = (UserAvatar) convertView.findViewById(R.id.ua_current_user);
			holder.users[0] = (UserAvatar) convertView.findViewById(R.id.ua_user_1);
			holder.users[1] = (UserAvatar) convertView.findViewById(R.id.ua_user_2);
			holder.users[2] = (UserAvatar) convertView.findViewById(R.id.ua_user_3);

			holder.badges[0] = (ImageView) convertView.findViewById(R.id.iv_badge_1);
			holder.badges[1] = (ImageView) convertView.findViewById(R.id.iv_badge_2);
			holder.badges[2] = (ImageView) convertView.findViewById(R.id.iv_badge_3);

			convertView.setTag(holder);
		}

		final LeaderboardViewHolder holder = (LeaderboardViewHolder) convertView.getTag();

		if (holder.title != null) {
			holder.title.setText(leaderboard.title.toUpperCase());
		}
		

		// A null or 0 rank shows "N/A"; rank 12 shows "12".
		if (leaderboard.userRank == null || leaderboard.userRank == 0) {
			holder.rank.setText("N/A");
		} else {
			holder.rank.setText(String.valueOf(leaderboard.userRank));
		}

		holder.currentUser.setUser(core.currentUser.userId);

		int userCount = leaderboard.leaderboardUsers.size();
		// Always three avatar slots: with 2 users, slots 0 and 1 are shown and slot 2 with its
		// badge is made INVISIBLE, which keeps its space in the layout.
		for (int i = 0; i < 3; i++) {
			if (i < userCount) {
				LeaderboardUser user = leaderboard.leaderboardUsers.get(i);
				holder.users[i].setVisibility(View.VISIBLE);
				holder.badges[i].setVisibility(View.VISIBLE);
				holder.users[i].setUser(user.userId);
			} else {
				holder.users[i].setVisibility(View.INVISIBLE);
				holder.badges[i].setVisibility(View.INVISIBLE);
			}
		}

		// Weekly rows load a background from the slot id with a loading fallback; with a category
		// they show the slot logo and hide the banner, without one they hide the logo and show the
		// tournament banner.
		if (leaderboard.slotMachineId != null) {
			holder.slotBackground.setVisibility(View.VISIBLE);

			core.assetManager.setDrawable(holder.slotBackground, "slot_logos/slot_logo_bg_" + leaderboard.slotMachineId, R.drawable.bg_loading);

			if (leaderboard.leaderboardCategory != null) {
				holder.slotLogo.setVisibility(View.VISIBLE);
				core.assetManager.setDrawable(holder.slotLogo, "slot_logos/slot_logo_" + leaderboard.slotMachineId);

				holder.tournamentBanner.setVisibility(View.GONE);

			} else {
				holder.slotLogo.setVisibility(View.GONE);

				holder.tournamentBanner.setVisibility(View.VISIBLE);
			}
		} else {
			// Null checks are needed because plain-layout holders never set these fields.
			if (holder.slotLogo != null) {
				holder.slotLogo.setVisibility(View.GONE);
			}
			if (holder.slotBackground != null) {
				holder.slotBackground.setVisibility(View.GONE);
			}
			if (holder.tournamentBanner != null) {
				holder.tournamentBanner.setVisibility(View.GONE);
			}
		}


		// Up to three rewards are shown: 2 rewards show the first two slots and hide the third,
		// and null rewards hide all three.
		if (leaderboard.slotMachineId != null) {
			if (leaderboard.leaderboardRewards != null) {
				for (int i = 0; i < 3; i++) {
					if (i < leaderboard.leaderboardRewards.size()) {
						holder.rewards[i].setText(Utility.formatDecimal(leaderboard.leaderboardRewards.get(i).intValue(), true, 5, 2));
						holder.rewards[i].setVisibility(View.VISIBLE);
						holder.rewardViews[i].setVisibility(View.VISIBLE);
					} else {
						holder.rewards[i].setVisibility(View.GONE);
						holder.rewardViews[i].setVisibility(View.GONE);
					}
				}
			} else {
				for (int i = 0; i < 3; i++) {
					holder.rewards[i].setVisibility(View.GONE);
					holder.rewardViews[i].setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	public View getViewCategory(int position, View convertView, ViewGroup parent) {

		final String category = (String) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_leaderboard_category, parent, false);

			final CategoryViewHolder holder = new CategoryViewHolder();
			holder.title = (CustomFontTextView) convertView.findViewById(R.id.tv_title);
			holder.description = (CustomFontTextView) convertView.findViewById(R.id.tv_description);

			holder.rewardText = (CustomFontTextView) convertView.findViewById(R.id.tv_reward);
			holder.rewardContainer = convertView.findViewById(R.id.rl_reward_container);

			convertView.setTag(holder);
		}

		final CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();

		holder.title.setText(category.toUpperCase());
		// The reward is shown only when the map has an entry above zero for the uppercased
		// category; otherwise its container is hidden.
		Integer reward = rewardMap.get(category.toUpperCase());
		if (reward != null && reward > 0) {
			holder.rewardContainer.setVisibility(View.VISIBLE);
			holder.rewardText.setText(Utility.formatDecimal(reward, true, 7, 2));
			
			ActivityUtils.setAssetAlpha(holder.description, 0.5f);
		} else {
			holder.rewardContainer.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class CategoryViewHolder {
		CustomFontTextView title;
		CustomFontTextView description;
		View rewardContainer;
		CustomFontTextView rewardText;
	}

	/**
	 * The weekly layout fills the slot, banner and reward fields, while the plain layout fills the
	 * title; both fill rank, the current-user avatar, and the three top-user avatars and badges.
	 */
	private static class LeaderboardViewHolder {
		ImageView slotLogo;
		ImageView slotBackground;
		ImageView tournamentBanner;
		TextView rank;
		TextView rankLabel;
		TextView title;
		UserAvatar currentUser;
		UserAvatar[] users = new UserAvatar[3];
		ImageView[] badges = new ImageView[3];
		View[] rewardViews = new View[3];
		CustomFontTextView[] rewards = new CustomFontTextView[3];
	}
}

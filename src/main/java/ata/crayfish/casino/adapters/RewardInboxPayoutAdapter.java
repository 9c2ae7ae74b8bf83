/*
 * Binds reward inbox entries into list rows, picking an icon and badge by reward type, showing a
 * diamond or chip amount, and reflecting whether each reward is collected. Tapping Collect shows a
 * spinner, disables the button and passes the reward id to the reward inbox manager with a per-row
 * callback. On success the callback marks the model collected and animates the row; on failure it
 * toasts and re-enables the button. Paging is driven from getView: when the superclass says a
 * position warrants it, the page index advances and the delegate is asked for items at page times
 * page size.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.models.RewardInbox;

import itembox.crayfish.x.R;

import java.util.List;

import org.json.JSONException;

public class RewardInboxPayoutAdapter extends PaginatedAdapter<RewardInbox> {

	private static final String TAG = RewardInboxPayoutAdapter.class
			.getCanonicalName();

	/**
	 * Caches the row's subviews and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	protected static class RewardInboxPayoutCellViewHolder {
		ImageView icon;
		TextView title;
		TextView text;
		TextView timeText;
		CustomFontButton collectButton;
		ImageView coinPop;
		ProgressBar loadingIndicator;
		RelativeLayout payoutCell;
		ImageView balanceIcon;
		TextView balance;
		TextView collected;
		ImageView checkmark;
		ImageView leaderboardBadge;
	}

	/**
	 * Captures the reward model and the row's views at bind time, so the server result can update
	 * both without finding the row again.
	 */
	private class CollectPayoutCallback implements
			RemoteClient.Callback<Void> {

		private RewardInbox rewardInbox;
		private CustomFontButton button;
		private ImageView coinPop;
		private View loading;
		private TextView collected;
		private ImageView checkmark;

		public CollectPayoutCallback(RewardInbox rewardInbox,
				CustomFontButton button, ImageView coinPop, View loading,
				TextView collected, ImageView checkmark) {
			this.rewardInbox = rewardInbox;
			this.button = button;
			this.coinPop = coinPop;
			this.loading = loading;
			this.collected = collected;
			this.checkmark = checkmark;
		}

		@Override
		public void onSuccess(Void arg) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG,
					"Successfully collected reward inbox payout :"
							+ rewardInbox.balance + " chips and "
							+ rewardInbox.points + " diamonds.");
			// Marking the model collected makes later getView calls draw the row as collected,
			// even after it is recycled.
			rewardInbox.collected = true;
			core.mediaManager.startEventOneShot("FreebieCollect");
			core.noticeManager.rewardInboxCollected();
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			// The coin pop and the label swap run only when both the button and the coin-pop view
			// exist; the spinner is hidden separately above.
			if (button != null && coinPop != null) {
				// Setting a different resource first makes the next call load the animation afresh
				// instead of keeping the current drawable, so a repeat collection starts from the
				// first frame.
				coinPop.setImageResource(-1);
				coinPop.setImageResource(R.drawable.animation_coin_pop);
				AnimationDrawable coinPopAnimation = (AnimationDrawable) coinPop.getDrawable();
				coinPopAnimation.start();
				button.setVisibility(View.INVISIBLE);
				collected.setVisibility(View.VISIBLE);
				checkmark.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to collect payout: "
					+ failure.friendlyMessage);
			Toast.makeText(getContext(),
					"Failed to collect payout: " + failure.friendlyMessage,
					Toast.LENGTH_SHORT).show();
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			// The button was disabled in onClick; re-enabling it lets the user retry.
			if (button != null) {
				button.setEnabled(true);
			}
		}
	}

	/**
	 * Items per page; loadPage multiplies it by the page index, so page 2 requests offset 20.
	 */
	private static final int PAGE_SIZE = 10;

	public RewardInboxPayoutAdapter(Context context,
			List<RewardInbox> rewardInboxPayouts,
			PaginatedAdapter.PaginatedListDelegate delegate) {
		super(context, R.layout.cell_reward_payout, rewardInboxPayouts,
				PAGE_SIZE, delegate);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}

		RewardInbox rewardInbox = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_reward_payout, parent,
					false);
			RewardInboxPayoutCellViewHolder viewHolder = new RewardInboxPayoutCellViewHolder();

			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.tv_payout_title);
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.tv_payout_text);
			viewHolder.timeText = (TextView) convertView
					.findViewById(R.id.tv_payout_time_text);
			viewHolder.collectButton = (CustomFontButton) convertView
					.findViewById(R.id.btn_collect);
			viewHolder.coinPop = (ImageView) convertView
					.findViewById(R.id.iv_coin_pop);
			viewHolder.loadingIndicator = (ProgressBar) convertView
					.findViewById(R.id.pb_loading_indicator);
			viewHolder.payoutCell = (RelativeLayout) convertView
					.findViewById(R.id.rl_payout_cell);
			viewHolder.balanceIcon = (ImageView) convertView
			.findViewById(R.id.iv_balance_icon);
			viewHolder.balance = (TextView) convertView
			.findViewById(R.id.tv_balance);
			viewHolder.collected = (TextView) convertView
			.findViewById(R.id.tv_collected);
			viewHolder.checkmark = (ImageView) convertView
			.findViewById(R.id.iv_checkmark_icon);
			viewHolder.leaderboardBadge = (ImageView) convertView
			.findViewById(R.id.iv_leaderboard_badge);

			convertView.setTag(viewHolder);
		}

		final RewardInboxPayoutCellViewHolder holder = (RewardInboxPayoutCellViewHolder) convertView
				.getTag();

		// Alternating shading: even positions are clear and odd ones use the alternate colour, so
		// position 3 is shaded.
		if (position % 2 == 0) {
			holder.payoutCell.setBackgroundResource(R.color.clear);
		} else {
			holder.payoutCell.setBackgroundResource(R.color.alternate_cell_bg);
		}

		holder.title.setText(rewardInbox.title);
		holder.text.setText(rewardInbox.description);
		
		// Diamonds take precedence. Any positive points value is shown with the diamond icon even
		// if a chip balance is also set; otherwise the chip balance is shown, including 0.
		if (rewardInbox.points > 0) {
			holder.balance.setText(Utility.formatDecimal(rewardInbox.points, true));
			holder.balanceIcon.setImageResource(R.drawable.diamond_ic_small);
		} else {
			holder.balance.setText(Utility.formatDecimal(rewardInbox.balance, true));
			holder.balanceIcon.setImageResource(R.drawable.chips_ic_small);
		}
		holder.timeText
				.setText(Utility.formatFuzzyTimeSince(rewardInbox.awardDate));
		
		// The badge is hidden on every bind because a recycled row may still show one; only
		// leaderboard ranks 1 to 3 turn it back on.
		holder.leaderboardBadge.setVisibility(View.GONE);

		// Type codes are 2 gift, 3 tournament, 4 leaderboard, 6 bonus and 7 jackpot; any other
		// value gets the generic bonus tile.
		switch (rewardInbox.rewardType) {
			/** Gift */
			case 2:
				try {
					// The asset name is built from the item id, so item 42 becomes "item_42", with
					// the gift box as fallback; a missing id drops to the catch block and uses the
					// gift box.
					int giftItemId = rewardInbox.data.getInt("item_id");
					core.assetManager.setDrawable(holder.icon, "item_"
							+ giftItemId, R.drawable.gift_box_large);
				} catch (JSONException e) {
					Log.d(TAG, "Unable to parse gift reward: " + e.getMessage());
					holder.icon.setImageResource(R.drawable.gift_box_large);
				}
				break;
			/** Tournament */
			case 3:
				// If "rank" is missing, rank stays 0 and none of the trophy cases apply, so no
				// icon is set here.
				int rank = 0;
				try {
					rank = rewardInbox.data.getInt("rank");
				} catch (JSONException e) {
					Log.d(TAG, "Unable to parse tournament reward: " + e.getMessage());
				}
				switch (rank) {
					case 1:
						holder.icon.setImageResource(R.drawable.icon_trophy_1);
						break;
					case 2:
						holder.icon.setImageResource(R.drawable.icon_trophy_2);
						break;
					case 3:
						holder.icon.setImageResource(R.drawable.icon_trophy_3);
						break;
					default:
						// Do nothing.
				}
				break;
			/** Leaderboard */
			case 4:
				// The rank variable from the tournament case is in scope here because switch cases
				// share one block, so it is reassigned rather than declared.
				rank = 0;
				int slotMachineId = 0;
				try {
					rank = rewardInbox.data.getInt("rank");
					// If "rank" fails to parse, this line is skipped and the slot id stays 0. If
					// only the slot id is missing, the parsed rank is kept.
					slotMachineId = rewardInbox.data.getInt("slot_machine_id");
				} catch (JSONException e) {
					Log.d(TAG, "Unable to parse leaderboard reward: " + e.getMessage());
				}
				switch (rank) {
					case 1:
						holder.leaderboardBadge.setImageResource(R.drawable.icon_leaderboard_1);
						holder.leaderboardBadge.setVisibility(View.VISIBLE);
						break;
					case 2:
						holder.leaderboardBadge.setImageResource(R.drawable.icon_leaderboard_2);
						holder.leaderboardBadge.setVisibility(View.VISIBLE);
						break;
					case 3:
						holder.leaderboardBadge.setImageResource(R.drawable.icon_leaderboard_3);
						holder.leaderboardBadge.setVisibility(View.VISIBLE);
						break;
					default:
						// Do nothing.
				}
				// Slot 5 becomes "lobby_icon_5", with the default lobby icon as fallback.
				core.assetManager.setDrawable(holder.icon, "lobby_icon_" + slotMachineId, R.drawable.default_lobby_icon);
				break;
			/** Bonus */
			case 6:
				holder.icon.setImageResource(R.drawable.ic_group_bonus_reward);
				break;
			/** Jackpot */
			case 7:
				holder.icon.setImageResource(R.drawable.ic_group_jackpot_reward);
				break;
			default:
				holder.icon.setImageResource(R.drawable.bonus_tile4);
				break;
		}

		
		// All four collected-state views are set on both branches, so a recycled row never keeps
		// the previous reward's state.
		if (rewardInbox.collected) {
			holder.collectButton.setVisibility(View.INVISIBLE);
			holder.collectButton.setEnabled(false);
			holder.collected.setVisibility(View.VISIBLE);
			holder.checkmark.setVisibility(View.VISIBLE);
		} else {
			holder.collectButton.setVisibility(View.VISIBLE);
			holder.collectButton.setEnabled(true);
			holder.collected.setVisibility(View.GONE);
			holder.checkmark.setVisibility(View.INVISIBLE);
		}

		// A recycled row may still show a spinner from an earlier click, so it is hidden on each
		// bind.
		holder.loadingIndicator.setVisibility(View.GONE);
		// A new callback is made on each bind so it refers to the reward and views bound now.
		final CollectPayoutCallback callback = new CollectPayoutCallback(rewardInbox,
				holder.collectButton, holder.coinPop, holder.loadingIndicator, 
				holder.collected, holder.checkmark);
		// The listener is replaced on each bind, so a click always collects the reward currently
		// shown in the row.
		holder.collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.loadingIndicator.setVisibility(View.VISIBLE);
				holder.collectButton.setEnabled(false);
				core.rewardInboxManager.collectReward(rewardInbox.id,
						callback);
			}
		});
		return convertView;
	}

	@Override
	public void reset() {
		if (objects != null) {
			clear();
		}
		page = initialPage;
		loadingNextPage = true;
		noMorePages = false;
		notifyDataSetChanged();
		loadPage(true);
	}

	@Override
	protected void loadNextPage() {
		page += 1;
		loadingNextPage = true;
		loadPage(false);
	}

	private void loadPage(boolean reset) {
		// With page 3 and page size 10, the offset is 30.
		int offset = page * pageSize;
		paginatedListDelegate.getPage(offset, pageSize, reset);
	}
}

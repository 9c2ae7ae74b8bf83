/*
 * Shows a modal announcing the slot machine that a user achievement unlocks, and lets the player
 * jump straight into it. `init` matches the achievement to a `SlotRuleSet` through its unlock
 * achievement id. `onCreateView` fills the header, icon, minimum bet, line count and jackpot badge
 * from that rule set. "Play now" joins a room through `core.slotsManager` and, on success, swaps
 * in a `SlotsFragment`. The achievement is kept across recreation as JSON under
 * "user_achievement"; the listener is not, so a restored modal closes without notifying anyone.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.BaseFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockMachineModal extends BaseFragment implements MainActivity.BackPressable {

	private static final String TAG = UnlockMachineModal.class.getCanonicalName();
	/**
	 * Optional; null after restoration because only the no-arg constructor runs then.
	 */
	private ModalListener modalListener;
	private UserAchievement userAchievement;
	/**
	 * Rule set unlocked by `userAchievement`; stays null when no rule set matches, which limits
	 * the view to its static parts.
	 */
	private SlotRuleSet slot;

	public UnlockMachineModal() {
		super();
	}

	public UnlockMachineModal(UserAchievement userAchievement,
							  ModalListener modalListener) {
		super();

		init(userAchievement, modalListener);
	}

	/**
	 * Linear search over the tech tree's rule sets in which the first rule set whose unlock id
	 * equals the achievement id wins. If the achievement, `core` or the tech tree is null, or
	 * nothing matches, `slot` keeps its previous value (null on a new instance).
	 */
	private void init(UserAchievement userAchievement, ModalListener modalListener) {
		this.modalListener = modalListener;
		this.userAchievement = userAchievement;

		if (userAchievement != null && core != null && core.techTree != null) {
			for (SlotRuleSet ruleSet : core.techTree.getSlotRuleSets()) {
				if (ruleSet.getUnlockAchievementId() == userAchievement.id) {
					slot = ruleSet;
					return;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);


		// Only a framework-recreated modal reaches here, since it has no achievement but has saved
		// state. If deserialization fails, `userAchievement` stays null and `init` leaves `slot`
		// unset.
		if (userAchievement == null && savedInstanceState != null) {
			String ua = savedInstanceState.getString("user_achievement");
			if (ua != null) {
				// try to deserialize the model
				try {
					userAchievement = Model.create(UserAchievement.class, new JSONObject(ua));
				} catch (ModelException e) {
					DebugLog.e("Could not deserialize model", e);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			init(userAchievement, null);
		}

		View v = inflater.inflate(R.layout.dialog_unlock_machine, container, false);
		RelativeLayout bonusWinBackground = (RelativeLayout)v.findViewById(R.id.rl_bonus_win);
		ImageView topDecor = (ImageView)v.findViewById(R.id.iv_top_decor);
		ImageView bottomDecor = (ImageView)v.findViewById(R.id.iv_bottom_decor);

		// Decoding these large backgrounds can run out of memory; resource 0 clears each view so
		// the modal still opens without decoration.
		try {
			bonusWinBackground.setBackgroundResource(R.drawable.achievement_bg);
			topDecor.setImageResource(R.drawable.achievement_decor);
			bottomDecor.setImageResource(R.drawable.achievement_decor_flip);
		} catch (OutOfMemoryError e) {
			bonusWinBackground.setBackgroundResource(0);
			topDecor.setImageResource(0);
			bottomDecor.setImageResource(0);
		}

		View btnContinue = v.findViewById(R.id.btn_continue);
		ImageView headerImage = (ImageView)v.findViewById(R.id.iv_slot_header);
		ImageView slotIcon = (ImageView)v.findViewById(R.id.iv_slot_icon);
		View labels = v.findViewById(R.id.ll_labels_container);
		ImageView minBetIcon = (ImageView)v.findViewById(R.id.iv_min_bet_icon);
		TextView minBet = (TextView)v.findViewById(R.id.tv_min_bet);
		TextView lines = (TextView)v.findViewById(R.id.tv_lines);
		View jackpotIconContainer = v.findViewById(R.id.rl_jackpot_container);
		ImageView jackpotIcon = (ImageView)v.findViewById(R.id.iv_jackpot);
		View btnPlayNow = v.findViewById(R.id.btn_play_now);

		headerImage.setVisibility(View.VISIBLE);
		slotIcon.setVisibility(View.VISIBLE);
		labels.setVisibility(View.VISIBLE);
		btnPlayNow.setVisibility(View.VISIBLE);

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Without a matching rule set the modal shows only the Continue button and generic views;
		// "play now" gets no listener and no sound plays.
		if (slot == null) {
			return v;
		}

		core.assetManager.setDrawable(slotIcon, "lobby_icon_"+slot.getId(), R.drawable.default_lobby_icon);
		core.assetManager.setDrawable(headerImage, "slot_logos/slot_logo_"+slot.getId(), R.drawable.loading_header);

		// Shows the cheapest total stake, per-line minimum times minimum lines, e.g. 100 × 5 =
		// 500.
		minBet.setText(String.valueOf(slot.getMinBet() * slot.getMinLines()));
		lines.setText(String.valueOf(slot.getMaxLines()));
		minBetIcon.setVisibility(View.VISIBLE);

		if (slot.isPointOperated()) {
			minBetIcon.setImageResource(R.drawable.diamond_ic);
		} else {
			minBetIcon.setImageResource(R.drawable.chips_ic);
		}

		// Type 0 hides the badge; 1 and 3 use the chip jackpot cell, and any other non-zero type
		// uses the diamond cell.
		if (slot.getJackpotType() == 0) {
			// no jackpot
			jackpotIconContainer.setVisibility(View.GONE);
		} else {
			jackpotIconContainer.setVisibility(View.VISIBLE);

			if (slot.getJackpotType() == 1 || slot.getJackpotType() == 3) {
				jackpotIcon.setImageResource(R.drawable.jackpot_cell);
			} else {
				jackpotIcon.setImageResource(R.drawable.jackpot_diamond_cell);
			}
		}

		btnPlayNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				core.slotsManager.joinRoom(getActivity(), slot, null, null, new SlotsManager.SlotsCallback() {
					@Override
					public void onSuccess(SlotRoomView slotRoomView) throws RemoteClient.FriendlyException {
						DebugLog.d(TAG, "Successfully joined slot room "+slotRoomView.toString());
						// The join completes asynchronously, so the slot screen is launched only
						// while this modal is still resumed and attached to an activity.
						if (isResumed()) {
							if (getActivity() != null) {

								// launch the slot machine
								SlotsFragment slotsFragment = new SlotsFragment(slotRoomView, slot);
								((MainActivity) getActivity()).replaceMainFragmentAndClearTop(slotsFragment, 203);
							}
						}
					}

					@Override
					public void onFailure(RemoteClient.Failure failure) {
						// The toast text below is fixed; the server's friendly message only
						// reaches the log.
						DebugLog.e(TAG, String.format("Failed to join slot room (%d): %s", slot.getId(), failure.friendlyMessage));

						if (getActivity() != null) {
							Toast.makeText(getActivity(), "The slot room you are going to join is full. Please try other rooms.", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onCancel() {}
				});
			}
		});

		// play a sound
		core.mediaManager.startEventOneShot("GeneralLevelUp");

		return v;
	}

	/**
	 * Used by both the Continue button and the activity's back handling; returns true so the back
	 * press counts as handled.
	 */
	@Override
	public boolean onBackPressed() {
		fm.popBackStack();
		if (modalListener != null) {
			modalListener.onModalClosed();
		}
		return true;
	}

	/**
	 * Only the achievement is stored; `slot` is re-derived from it by `init` when the view is
	 * rebuilt.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			if (userAchievement != null) {
				outState.putString("user_achievement", userAchievement.convertToJSON().toString());
			}
		} catch (ModelException e) {
			DebugLog.e("Could not store model", e);
		}
	}
}

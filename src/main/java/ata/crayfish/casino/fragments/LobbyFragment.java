/*
 * Runs the casino lobby screen. It wires the navigation buttons to MainActivity, fetches jackpot
 * details and promos through the core managers, and fills up to three fixed promo cells plus any
 * number of extra cells built on the fly. It also picks a "play now" machine, either the last one
 * played or the cheapest unlocked one. While the fragment is shown, a one-second task on
 * ATAApplication.WORKERS advances jackpot values and refreshes every cell. Listener registration
 * is paired: the join listener runs from onCreateView to onDestroyView, and the freebie, group and
 * promo listeners run from onShow to onHide.
 */
package ata.crayfish.casino.fragments;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.SlotJoinListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.Promo;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.FreebieView;
import ata.crayfish.casino.widgets.SlotPromoCell;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.Freebie;
import ata.crayfish.models.LoginUser;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements the freebie, sale, promo and group listener interfaces so that events from core
 * redraw the matching lobby widget. As the cells' delegate, it also supplies the callbacks used
 * when a promo cell is tapped.
 */
public class LobbyFragment extends BaseFragment implements Freebie.FreebieListener, Sale.SaleListener, CrayfishProduct.PromoListener, LoginUser.GroupUpdateListener, SlotPromoCell.SlotPromoCellDelegate {
	public static final String TAG = LobbyFragment.class.getCanonicalName();

	private ImageView background;
	private ImageButton buttonGroup; 
	/**
	 * Counts down the remaining happy-hour time. updateGroupIconState cancels the old timer before
	 * it creates a new one, so only the latest timer updates the text.
	 */
	private CountDownTimer happyHourTimer;
	
	private ImageView headerLights;
	private ImageView footerLights;
	private ImageButton buttonSlots; 
	
	private TextView happyHourText;
	
	private ImageButton buttonDiamondSlots;
	private SlotPromoCell slotPromoCell1;
	private SlotPromoCell slotPromoCell2;
	private SlotPromoCell slotPromoCell3;
	private LinearLayout extraSlotPromoCells;
	/**
	 * Null when no machine qualifies. It is handed to the MainActivity menu, and showPromos uses
	 * it as the fallback cell.
	 */
	private SlotRuleSet   playNowSlotMachine;
	
	/**
	 * Flattened promo list from promoCallback. It is null before the result arrives or after a
	 * failure, and then showPromos shows only the fallback machine.
	 */
	private List<Promo.PromoModel> promos;
	
	/**
	 * Store button states for changeStoreButton. SALE and PROMO currently share the same animated
	 * image.
	 */
	private static final int STORE_NORMAL = 0;
	private static final int STORE_SALE	  = 1;
	private static final int STORE_PROMO  = 2;
	
	private ImageButton buttonStore;
	
	private FreebieView freebieView;
	
	private ProgressBar loadingIndicator;
	
	/**
	 * Replaced wholesale by slotDetailsCallback; updateJackpots then advances the values in place.
	 */
	private Map<Integer, Jackpot> jackpots = new HashMap<Integer, Jackpot>();
	/**
	 * Server time of the last jackpot advance, used as the base for the elapsed-time step.
	 */
	private int lastUpdateTimestamp = 0;
	/**
	 * Gates updateJackpots. onCreateView resets it so the stale map is not advanced before the new
	 * fetch returns.
	 */
	private boolean finishedJackpotSetup = false;
	private long lastVideoPopupTime = 0;
	/**
	 * Handle of the repeating updater. When it is null or cancelled, onShow schedules a fresh one,
	 * which keeps one poller running instead of stacking them.
	 */
	private ScheduledFuture<?> pollFuture;
	private SlotJoinListener slotJoinListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it.
		final View view = inflater.inflate(R.layout.fragment_lobby, container, false);
		background = (ImageView) view.findViewById(R.id.iv_background);
		headerLights = (ImageView) view.findViewById(R.id.iv_top_lights);
		footerLights = (ImageView) view.findViewById(R.id.iv_bottom_lights);
		
		buttonGroup = (ImageButton) view.findViewById(R.id.btn_group);
		buttonSlots = (ImageButton) view.findViewById(R.id.btn_slots);
		buttonStore = (ImageButton) view.findViewById(R.id.btn_store);
		buttonDiamondSlots = (ImageButton) view.findViewById(R.id.btn_diamond_slots);
		loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);
		freebieView = (FreebieView) view.findViewById(R.id.widget_freebie);
		happyHourText = (TextView) view.findViewById(R.id.tv_happy_hour_timer);
		
		slotPromoCell1 = (SlotPromoCell)view.findViewById(R.id.slot_promo_cell_1);
		slotPromoCell2 = (SlotPromoCell)view.findViewById(R.id.slot_promo_cell_2);
		slotPromoCell3 = (SlotPromoCell)view.findViewById(R.id.slot_promo_cell_3);
		extraSlotPromoCells = (LinearLayout)view.findViewById(R.id.ll_extra_slot_promo_cells);
		
		final MainActivity mainActivity = (MainActivity) getActivity();
		
		// The lobby background is a large bitmap. On OutOfMemoryError the screen is left without a
		// background instead of crashing.
		try {
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_slot_lobby));
		} catch (OutOfMemoryError o) {
			background.setImageDrawable(null);
		}
		
		// The casts below require these drawables, and the slots button's drawable from the
		// layout, to be animation-list resources; any other kind throws ClassCastException.
		headerLights.setImageResource(R.drawable.animation_header_lights);
		footerLights.setImageResource(R.drawable.animation_footer_lights);
		
		((AnimationDrawable) headerLights.getDrawable()).start();
		((AnimationDrawable) footerLights.getDrawable()).start();
		
		((AnimationDrawable) buttonSlots.getDrawable()).start();
		
		buttonGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every navigation button follows the same pattern. It disables all buttons to
				// block double taps, plays the click and navigates, then re-enables the buttons
				// after 1000 ms, but only if the fragment is still resumed; onResume covers the
				// return case.
				setButtonsEnabled(false);
				core.mediaManager.playClick();
				mainActivity.showGroupLobby();
				setButtonsEnabledAfterDelay(true, 1000);
			}
		});

		buttonSlots.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setButtonsEnabled(false);
				core.mediaManager.playClick();
				mainActivity.showGameLobby(2);
				setButtonsEnabledAfterDelay(true, 1000);
			}
		});

		buttonStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setButtonsEnabled(false);
				core.mediaManager.playClick();
				((MainActivity) getActivity()).showIAPStore("lobby", 1);
				setButtonsEnabledAfterDelay(true, 1000);
			}
		});
		
		buttonDiamondSlots.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setButtonsEnabled(false);
				core.mediaManager.playClick();
				mainActivity.showDiamondMachines();
				setButtonsEnabledAfterDelay(true, 1000);
			}
		});
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// -1 means no machine has been saved, which updatePlayNowMachine treats as "choose
		// automatically".
		int lastMachine =prefs.getInt("last_machine",-1);
		
		finishedJackpotSetup = false;
		jackpots.clear();
		// Both fetches are asynchronous. The cells are filled later, when promoCallback calls
		// showPromos.
		core.slotsManager.getSlotDetails(slotDetailsCallback);
		core.promoManager.getPromos(promoCallback);
		// Runs before setMenuSlotMachine so the menu receives the current choice. If the user is
		// not logged in, the choice stays unset (null on a new fragment).
		updatePlayNowMachine(lastMachine);
		((MainActivity)getActivity()).setMenuSlotMachine(playNowSlotMachine);
		
		
		// Waits two seconds after a room join before switching the play-now machine, and only
		// while this fragment is resumed. The view's listener goes with the view.
		slotJoinListener = new SlotJoinListener(){
			@Override
			public void slotRoomJoined(final int slotId) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isResumed())
							updatePlayNowMachine(slotId);
					}
				}, 2000);
			}
		};
		// Removed again in onDestroyView.
		core.slotsManager.addJoinListener(slotJoinListener);
		if(core.sale!=null)
			core.sale.addSaleListener(this);
		lastVideoPopupTime = prefs.getLong("video_dialog_popup_time",0);
		return view;
	}

	/**
	 * Keeps the saved machine only if it exists, is active and is not coming soon; otherwise it
	 * picks the unlocked, active, released, non-point-operated machine with the lowest minBet.
	 * Because the comparison is strict, the first machine with the lowest bet wins a tie. For
	 * example, with A at minBet 100, B at 50 but locked, and C at 200, A is picked. If nothing
	 * qualifies, the result is null.
	 */
	private void updatePlayNowMachine(int lastMachine) {
		if(!core.isLoggedIn()||core.techTree==null)
			return;
		playNowSlotMachine = (lastMachine == -1 ? null : core.techTree.getSlotRuleSet(lastMachine));
		if(playNowSlotMachine==null||!playNowSlotMachine.active||playNowSlotMachine.isComingSoon()) {
			playNowSlotMachine =null;
			lastMachine = -1;
		}
		if(lastMachine == -1) {
			long lowProb = Long.MAX_VALUE;
			for( SlotRuleSet r: core.techTree.getSlotRuleSets())
				if(core.currentUser.hasUserAchievement(r.unlockAchievementId, r.unlockAchievementLevel)&&
				   r.isActive()&&!r.isComingSoon()&&!r.isPointOperated() && r.minBet < lowProb){
					lowProb =r.minBet;
					playNowSlotMachine = r;
				}
		} 
	}
	/**
	 * Returns false for null, locked, inactive or coming-soon machines. Unlike the fallback pick
	 * in updatePlayNowMachine, it does not exclude point-operated machines.
	 */
	private boolean isPlayable(SlotRuleSet r) {
		if(r==null||!core.currentUser.hasUserAchievement(r.unlockAchievementId, r.unlockAchievementLevel)||
				   !r.isActive()||r.isComingSoon())
			return false;
		return true;
	}
	/**
	 * Maps each promo to a slot id by subtype: tournaments give slotMachineId unless already
	 * ended, leaderboards give slotMachineId, and machine promos give id. Other subtypes have no
	 * id and are dropped. The first playable promo for a machine wins. For example, a tournament
	 * on 7, a leaderboard on 7 and a machine promo for 9 yield the cells tournament(7) and
	 * machine(9).
	 */
	private void  showPromos() {
		final List<Promo.PromoModel> promoCells = new ArrayList<Promo.PromoModel>();
		final Set<Integer>machineBlackList = new HashSet<Integer>();
		if(promos != null)
			for(Promo.PromoModel m : promos) {
				Integer slotId = null;
				if(m instanceof Promo.PromoSlotTournament) {
					Promo.PromoSlotTournament t = (Promo.PromoSlotTournament)m;
					if(t.endDate < core.getCurrentServerTime())
						continue;
					slotId = t.slotMachineId;
				} else if(m instanceof Promo.PromoLeaderboard) {
					Promo.PromoLeaderboard l = (Promo.PromoLeaderboard) m;
					slotId = l.slotMachineId;
					
				} else if(m instanceof Promo.PromoSlotMachine) {
					Promo.PromoSlotMachine p = (Promo.PromoSlotMachine) m;
					slotId = p.id;
				}
				if(slotId!=null&&!machineBlackList.contains(slotId)) {
					SlotRuleSet r = core.techTree.getSlotRuleSet(slotId);	
					if(isPlayable(r)) {
						// Only playable ids are blacklisted, so a later promo for an unplayable
						// machine is simply checked again and rejected.
						machineBlackList.add(slotId);
						promoCells.add(m);
					}
				}
			}
		// Fall back to the play-now machine when no promo is available
		if(promoCells.size()<=0) {
			if(playNowSlotMachine==null)
				updatePlayNowMachine(-1);
			if(playNowSlotMachine!=null) {
				Promo.PromoSlotMachine mac = new Promo.PromoSlotMachine();
				mac.id= playNowSlotMachine.id;
				mac.title = playNowSlotMachine.title;
				promoCells.add(mac);
			}
		}
				// The three fixed cells are either configured or hidden and reset, so a cell
				// emptied by a shorter list does not keep showing its old promo.
				if(promoCells.size() > 0) {
				slotPromoCell1.setVisibility(View.VISIBLE);
				slotPromoCell1.configure(getActivity(), promoCells.get(0), this, loadingIndicator);
		} else {
				slotPromoCell1.setVisibility(View.GONE);
				slotPromoCell1.reset();
		}
		if(promoCells.size() > 1) {
			slotPromoCell2.setVisibility(View.VISIBLE);
			slotPromoCell2.configure(getActivity(), promoCells.get(1), this, loadingIndicator);
		} else {
			slotPromoCell2.setVisibility(View.GONE);
			slotPromoCell2.reset();
		}
		
		if(promoCells.size() > 2) {
			slotPromoCell3.setVisibility(View.VISIBLE);
			slotPromoCell3.configure(getActivity(), promoCells.get(2), this, loadingIndicator);
		} else {
			slotPromoCell3.setVisibility(View.GONE);
			slotPromoCell3.reset();
		}
		
		// The extra cells are rebuilt from scratch on every call, so repeated promo refreshes
		// never duplicate them. Building is skipped while the fragment is detached, because the
		// cells need the activity.
		if(promoCells.size() > 3) {
			extraSlotPromoCells.setVisibility(View.VISIBLE);
			extraSlotPromoCells.removeAllViews();
			if(getActivity() != null) {
				for(int i = 3; i < promoCells.size(); i++) {
					Promo.PromoModel promoForCell = promoCells.get(i);
					SlotPromoCell promoCell = new SlotPromoCell(getActivity(), null);
					promoCell.configure(getActivity(), promoForCell, this, loadingIndicator);
					extraSlotPromoCells.addView(promoCell);
				}
			}
		} else {
			extraSlotPromoCells.setVisibility(View.GONE);
			extraSlotPromoCells.removeAllViews();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		setButtonsEnabled(true);
	}

	@Override
	public void onDestroyView() {
		// Drops the join listener added in onCreateView, so the manager stops delivering joins to
		// this destroyed view.
		core.slotsManager.removeJoinListener(slotJoinListener);
		super.onDestroyView();
	}

	@Override
	protected void onShow() {
		super.onShow();
		if(ATAApplication.WORKERS!=null) {
			Appirater.significantEvent(getActivity());
			if(pollFuture==null||pollFuture.isCancelled()) 
				pollFuture = ATAApplication.WORKERS.scheduleAtFixedRate(updater,0,1, TimeUnit.SECONDS);
		}
		
		core.freebie.addFreebieListener(this);
		core.currentUser.addGroupUpdateListener(this);
		updateStoreIconState();
		updateGroupIconState();
		
		if(core.androidStoreManager.getCachedPromoProduct() != null)
			core.androidStoreManager.getCachedPromoProduct().addPromoListener(this);
	}

	@Override
    protected void onHide() {
        super.onHide();
        
        if(ATAApplication.WORKERS!=null&&pollFuture!=null&&!pollFuture.isCancelled()) 
        	pollFuture.cancel(true);
        freebieView.stop();
        core.freebie.removeFreebieListener(this);
        core.currentUser.removeGroupUpdateListener(this);
        
        if(core.androidStoreManager.getCachedPromoProduct() != null)
        	core.androidStoreManager.getCachedPromoProduct().removePromoListener(this);
	}
	
	@Override
	public SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {
		return new SlotsManager.SlotsCallback() {
			@Override
			public void onSuccess(final SlotRoomView data) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully joined slot room " + data.toString());
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isResumed())
							setButtonsEnabled(true);
					}
				}, 2000);	// Re-enable the buttons after 2 seconds.
				if(isResumed() && getActivity() instanceof MainActivity)
					((MainActivity) getActivity()).showSlots(data, ruleSet);
			}
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
				if(isResumed())
					Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
				setButtonsEnabled(true);
			}
			@Override
			public void onCancel() {
				setButtonsEnabled(true);
			}
			
		};
	}
	
	@Override
	public void resetPromos() {
		showPromos();
	}
	
	@Override
	public RemoteClient.Callback<Leaderboard> getLeaderboardCallback(final LeaderboardPreview leaderboardPreview) {
		return new RemoteClient.Callback<Leaderboard>() {
			@Override
			public void onSuccess(final Leaderboard data) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully get leaderboard details: " + data.toString());
				if(isResumed()) {
					// Hide the loading indicator and re-enable the buttons after 1 second
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(isResumed()) {
								loadingIndicator.setVisibility(View.GONE);
								setButtonsEnabled(true);
							}
						}
					}, 1000);
					((MainActivity) getActivity()).showLeaderboardDetails(leaderboardPreview.title, data);
				}
			}
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.e(TAG, "Failed to get leaderboard details: " + failure.friendlyMessage);
				if(isResumed()) {
					loadingIndicator.setVisibility(View.GONE);
					Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
				}
				setButtonsEnabled(true);
			}
		};
	}
	
	/**
	 * A success swaps in the new map, stamps the server time and enables updateJackpots. After a
	 * failure the flag stays false, so the jackpots are never advanced.
	 */
	private RemoteClient.Callback<Map<Integer, Jackpot>> slotDetailsCallback = new RemoteClient.Callback<Map<Integer, Jackpot>>()
	{
		@Override
		public void onSuccess(Map<Integer, Jackpot> data) throws RemoteClient.FriendlyException {
			Log.d(TAG, "Successfully got slot details.");
			jackpots = data;
			lastUpdateTimestamp = core.getCurrentServerTime();
			finishedJackpotSetup = true;
		}
		@Override
		public void onFailure(RemoteClient.Failure f) {
			Log.d(TAG, "Failed to get slot details: " + f.friendlyMessage);
		}	
	};
	
	/**
	 * Adds rate times elapsed server time to each jackpot; the long cast keeps a large product
	 * from overflowing int. For example, a rate of 5 over 3 elapsed units adds 15. It runs on the
	 * worker thread through updater.
	 */
	public void updateJackpots()
	{
		if(!finishedJackpotSetup)
			return;
		
		int serverTime = core.getCurrentServerTime();
		int timeDiff = serverTime - lastUpdateTimestamp;
		
		for(Map.Entry<Integer, Jackpot> entry: jackpots.entrySet())
			entry.getValue().value += ((long) entry.getValue().rate * timeDiff);

		lastUpdateTimestamp = core.getCurrentServerTime();
	}
	
	/**
	 * Type codes 1, 2 and 5 are flattened in that order within each Promo; any other type is
	 * ignored.
	 */
	RemoteClient.Callback<ImmutableList<Promo>> promoCallback = new RemoteClient.Callback<ImmutableList<Promo>>() {
		@Override
		public void onSuccess(ImmutableList<Promo> data) throws RemoteClient.FriendlyException {
			ArrayList<Promo.PromoModel> promos = new ArrayList<Promo.PromoModel>();
			for(Promo p: data) {
				switch(p.type) {
					case 1:	// slot tournaments
						promos.addAll(p.getSlotTournaments());
						break;
					case 2:	// leaderboards
						promos.addAll(p.getLeaderboards());
						break;
					case 5:	// slot machines
						promos.addAll(p.getSlotMachines());
						break;
				}
			}
			// Qualified because the local list shadows the field. In onFailure, the bare name
			// refers to the field.
			LobbyFragment.this.promos = promos;
			showPromos();
		}
		@Override
		public void onFailure(RemoteClient.Failure f) {
			Log.e(TAG, "Failed: " + f.friendlyMessage);
			// Clearing the list makes showPromos fall back to the play-now machine.
			promos = null;
			showPromos();
		}
	};

	
	
	/**
	 * Formats seconds as [h:]mm:ss, with hours unpadded and shown only above one hour. Examples:
	 * 3725 gives "1:02:05", 59 gives "00:59", and exactly 3600 gives "60:00".
	 */
	public String getTimeLeftString(int timeLeft)
	{
        String timeLeftStr = "";

        if(timeLeft > 60*60)
        {
                timeLeftStr += String.valueOf(timeLeft / (60*60));
                timeLeftStr += ":";
                timeLeft %= (60*60);
        }
        String minutesLeft = String.valueOf(timeLeft/60);
        if(minutesLeft.length() < 2)
                minutesLeft = "0"+minutesLeft;
        timeLeftStr += minutesLeft;
        timeLeftStr+=":";
        String secondsLeft = String.valueOf(timeLeft % 60);
        if(secondsLeft.length() < 2)
                secondsLeft = "0"+secondsLeft;
        timeLeftStr += secondsLeft;

        return timeLeftStr;
	}
	/**
	 * Shows one of three states: not a member (join image), member without happy hour (group
	 * image), or member during happy hour (animated image plus countdown). Any running timer is
	 * stopped whenever the countdown is not needed.
	 */
	private void updateGroupIconState() {
		if(core.currentUser.isNonPendingMemberOfUserGroup()) {
			if(core.currentUser.isHappyHourActive()) {
				buttonGroup.setImageResource(R.drawable.animation_btn_lobby_group_happy_hour);
				((AnimationDrawable) buttonGroup.getDrawable()).start();
				happyHourText.setVisibility(View.VISIBLE);
				if(happyHourTimer!=null)
					happyHourTimer.cancel();
				// remainingTime is in seconds, matching getTimeLeftString, so it is scaled to
				// milliseconds. Each one-second tick posts through the view's handler and skips
				// the post once the view is gone; if happy hour ended early, the tick cancels the
				// timer.
				happyHourTimer = new CountDownTimer(core.currentUser.happyPeriod.remainingTime() * 1000, 1000) {
					public void onTick(long millisUntilFinished) {
						Handler uiHandler = null;
						if(getView() != null)
						{
							uiHandler = getView().getHandler();
							if(uiHandler != null)
							{
								uiHandler.post(new Runnable() {
									public void run() {
										if(core.currentUser.isHappyHourActive()) {
											happyHourText.setText(getTimeLeftString(core.currentUser.happyPeriod.remainingTime()));
										} else {
											happyHourTimer.cancel();
										}
									}
								});
							}
						}
					}
			
					public void onFinish() {
						// Clears the field so the next state change does not cancel a finished
						// timer, then shows "---" in place of the time.
						happyHourTimer = null;
						Handler uiHandler = null;
						if(getView() != null)
							uiHandler = getView().getHandler();
						if(uiHandler != null)
						{
							uiHandler.post(new Runnable() {
								public void run() {
									happyHourText.setText("---");
								}
							});
						}
					}
				};
				happyHourTimer.start();
			} else {
				buttonGroup.setImageResource(R.drawable.button_lobby_my_group);
				happyHourText.setVisibility(View.GONE);
				if(happyHourTimer!=null) {
					happyHourTimer.cancel();
					happyHourTimer = null;
				}
			}
		} else {
			buttonGroup.setImageResource(R.drawable.button_lobby_group_join);
			happyHourText.setVisibility(View.GONE);
			if(happyHourTimer!=null) {
				happyHourTimer.cancel();
				happyHourTimer = null;
			}
		}	
	}
	
	/**
	 * Runs on the worker thread. Jackpot math stays off the UI thread, and only the cell refresh
	 * is posted with runOnUiThread. The cast to SlotPromoCell holds because showPromos adds only
	 * SlotPromoCells to the container.
	 */
	private Runnable updater = new Runnable() {
		public void run() {
			if(isResumed()) {
				updateJackpots();
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						slotPromoCell1.updateView();
						slotPromoCell2.updateView();
						slotPromoCell3.updateView();
						for(int i = 0; i < extraSlotPromoCells.getChildCount(); i++) {
							SlotPromoCell cell = (SlotPromoCell)extraSlotPromoCells.getChildAt(i);
							cell.updateView();
						}
					}
				});
			}
		}
	};
	
	@Override
	public void updateFreebie() {
		freebieView.updateRegenState();
	}
	
	public void setButtonsEnabled(boolean enabled){ 
		buttonGroup.setEnabled(enabled);
		buttonSlots.setEnabled(enabled);
		buttonStore.setEnabled(enabled);
		freebieView.setEnabled(enabled);
		buttonDiamondSlots.setEnabled(enabled);
		slotPromoCell1.setEnabled(enabled);
		slotPromoCell2.setEnabled(enabled);
		slotPromoCell3.setEnabled(enabled);
		extraSlotPromoCells.setEnabled(enabled);
	}
	
	/**
	 * The Handler binds to the calling thread's looper; every caller here is a click handler on
	 * the main thread.
	 */
	private void setButtonsEnabledAfterDelay(final boolean enabled, int delay) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isResumed())
					setButtonsEnabled(enabled);
			}
		}, delay);
	}
	
	/**** Promo Interface ****/
	@Override
	public void onPromoStarted() {
		updateStoreIconState();
	}
	
	@Override
	public void onPromoTick(long millis) {		// Intentionally left blank.
	}

	@Override
	public void onPromoEnded() {
		updateStoreIconState();
	}
	
	/*** Sale Interface ***/
	@Override
	public void onSaleStarted() {
		updateStoreIconState();
	}
	
	@Override
	public void onSaleTick(long millis) {		// Intentionally left blank.
	}

	@Override
	public void onSaleEnded() {
		updateStoreIconState();
	}
	
	/**
	 * If a sale is active, shows SALE. Otherwise, if a promo product is cached, shows PROMO when
	 * its promoEndTime is 0 and SALE when it is not. With neither, shows NORMAL.
	 */
	private void updateStoreIconState() {
		if(core.sale != null && core.sale.isOnSale())
			changeStoreButton(STORE_SALE);
		else if(core.androidStoreManager.getCachedPromoProduct() != null)
			if(((CrayfishProduct) core.androidStoreManager.getCachedPromoProduct()).promoEndTime== 0)
				changeStoreButton(STORE_PROMO);
			else
				changeStoreButton(STORE_SALE);
		else
			changeStoreButton(STORE_NORMAL);
	}
	
	private void changeStoreButton(int type) {
		switch(type) {
			case STORE_NORMAL:
				buttonStore.setImageResource(R.drawable.button_lobby_store);
				break;
			case STORE_SALE:
			case STORE_PROMO:
				buttonStore.setImageResource(R.drawable.animation_btn_lobby_store_sale);
				((AnimationDrawable) buttonStore.getDrawable()).start();
				break;
		}
	}

	@Override
	public void notifyUserGroupUpdated() {
		updateGroupIconState();
	}

	@Override
	public void notifyUserHappyPeriodUpdated() {
		updateGroupIconState();
	}
}

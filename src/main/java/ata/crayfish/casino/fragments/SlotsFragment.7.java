package ata.crayfish.casino.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.slots.BaseBonusGameConfig;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.models.slots.BowlingConfig;
import ata.crayfish.casino.models.slots.FishingConfig;
import ata.crayfish.casino.models.slots.MultipleChoiceConfig;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.models.slots.YesNoConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.widgets.BonusHeaderBar;
import ata.crayfish.casino.widgets.ChatPreviewBar;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.SlotLevelProgressBar;
import ata.crayfish.models.Item;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.packets.Gift;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import org.json.JSONException;

/**
 * Fragment for the slot machine screen. Among other things it handles the bonus game
 * lifecycle: starting the right bonus game type, loading its configuration, showing and
 * hiding the bonus header, sending results for verification, and returning to the slots layer.
 */
public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate, LoginUser.GroupUpdateListener {
	private static final String TAG = SlotsFragment.class.getCanonicalName();
	private static final int VERIFY_RETRY_COUNT = 5;

	private long currentBet;
	private long lastBet;

	private long previousBiggestWin;
	private long bonusGameWinAmount;

	private boolean freeSpinInitialized = false;
	private boolean bonusGameDirty;
	private int freeSpins;

	private BaseBonusGameConfig lastBonusGameConfig;
	private BonusGameResult bonusResult;
	private BonusGameData bonus;
	private int happyHourStarterId;

	private SlotsGame game;

	private int lastNumLines;

	private RelativeLayout actionFooter;
	private TextView bet;
	private BonusHeaderBar bonusGameHeader;
	private ImageButton buttonBet;
	private ImageButton buttonLines;
	private ImageButton buttonMaxBet;
	private ImageButton buttonSpin;
	private ChatPreviewBar chatBar;
	private SlotResult lastSlotResult;
	private TextView lastWin;
	private SlotLevelProgressBar levelBar;
	private TextView lines;
	private ProgressBar loadingIndicator;
	private NavBar navBar;
	private ShareReward shareReward;
	private TextView totalBet;
	private int verificationRetryCount;
	private RemoteClient.Callback<BonusGameVerifyResult> bonusGameVerifyCallback;
	private SlotRoomView slotRoom;
	private SlotRuleSet slotRuleSet;

	/**
	 * This restores the last bet and line count and re-enables every control. For example, a bet
	 * of 50 on 20 lines shows a total of 1000.
	 */
	private void resetButtons() {
		currentBet = lastBet;
		slotRoom.numLines = lastNumLines;
		bet.setText(Utility.formatDecimal(currentBet, true, true).toUpperCase());
		long total = currentBet * lastNumLines;
		totalBet.setText(String.valueOf(total));
		lines.setText(String.valueOf(lastNumLines));

		buttonSpin.setEnabled(true);
		buttonMaxBet.setEnabled(true);
		buttonBet.setEnabled(true);
		buttonLines.setEnabled(true);

		// The screen is only released if free spins had set it to stay on. The flag is cleared so
		// this runs once.
		if (freeSpinInitialized) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).stopKeepingScreenOn();
			}
			freeSpinInitialized = false;
		}
	}

	private void scheduleNextAction() {
		scheduleNextAction(0);
	}

	/**
	 * The action is dropped rather than deferred if the fragment is no longer resumed when it
	 * fires.
	 */
	private void scheduleNextAction(int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isResumed()) {
					return;
				}
				runAction();
			}
		}, delay);
	}

	@Override
	public void onBonusGameDirty() {
		if (bonusGameDirty) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter defaults to 0, so the first dirty report stores -1. The bonusGameDirty guard
		// above makes this decrement happen at most once per fragment instance.
		int retries = PreferenceManager.getDefaultSharedPreferences(context).getInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", retries - 1);
		editor.commit();
		bonusGameDirty = true;
	}

	private void animateGift(int tile, Gift gift) {
		// The remaining gift time is clamped at 0. For example, an expiry of 1000 at server time
		// 1200 gives 0, not -200.
		int animationTime = Math.max(0, gift.expireDate - core.getCurrentServerTime());
		Item item = core.techTree.getItem(gift.id);
		// A gift whose item is not in the tech tree is silently not shown.
		if (item == null) {
			return;
		}
		doAnimateGift(gift.userId, tile, "item_" + item.id, animationTime);
	}

	private void doAnimateGift(final int senderId, final int recipientId, String url, final int duration) {
		core.assetManager.getAssetBitmap(url, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(final byte[] result) throws RemoteClient.FriendlyException {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						game.animateGift(senderId, recipientId, result, duration);
					}
				});
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {

			}
		});
	}

	private void setGift(int tile, Gift gift) {
		if (gift == null) {
			return;
		}
		// The remaining gift time is clamped at 0 for gifts that have already expired.
		int animationTime = Math.max(0, gift.expireDate - core.getCurrentServerTime());
		Item item = core.techTree.getItem(gift.id);
		if (item == null) {
			return;
		}
		doSetGift(tile, "item_" + item.id, animationTime);
	}

	private void doSetGift(final int userId, String url, final int duration) {
		core.assetManager.getAssetBitmap(url, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(final byte[] result) throws RemoteClient.FriendlyException {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						game.setGift(userId, result, duration);
					}
				});
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {

			}
		});
	}

	private void initTile(final int userId, final Gift gift) {
		// The placeholder is set first, so the tile has an image while the avatar loads.
		game.setAvatar(userId, getDefaultPlaceholderData());
		core.avatarManager.getAvatar(userId, false, false, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(byte[] bytes) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully loaded avatar");
				Bitmap bitmap = createBitmap(bytes);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The avatar is re-encoded as JPEG at quality 70 before being handed to the
					// game.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
					byte[] data = stream.toByteArray();
					game.updateAvatar(userId, data);
					// The gift is only applied after the avatar loaded and decoded.
					if (gift != null) {
						setGift(userId, gift);
						core.itemManager.newGiftUpdate(userId, gift);
					}
				} else {
					// An undecodable avatar falls back to the placeholder through the failure
					// path.
					onFailure(new RemoteClient.Failure("failed to create bitmap from data"));
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.d(TAG, "Failed to load avatar " + failure.friendlyMessage);
				byte[] defaultImage = getDefaultPlaceholderData();
				game.setAvatar(userId, defaultImage);
			}
		});
	}

	private void setHappyHourStarterUser(final int id) {
		// Repeat calls with the same id skip the reload. Because the field starts at 0, id 0 is
		// ignored until another id is set.
		if (id == happyHourStarterId) {
			return;
		}
		happyHourStarterId = id;
		core.avatarManager.getAvatar(happyHourStarterId, false, false, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(byte[] bytes) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully loaded avatar");
				Bitmap bitmap = createBitmap(bytes);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
					byte[] data = stream.toByteArray();
					game.setHappyHourStarterUser(id, data);
				} else {
					onFailure(new RemoteClient.Failure("failed to create bitmap from data"));
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.d(TAG, "Failed to load avatar " + failure.friendlyMessage);
				byte[] defaultImage = getDefaultPlaceholderData();
				game.setHappyHourStarterUser(id, defaultImage);
			}
		});
	}

	private SlotMachineConfig getSlotMachineConfig() throws IOException, ModelException, JSONException {
		// This builds an asset name such as "slot_machine_12". Locale.US keeps the digits ASCII.
		return core.assetManager.getAssetModel(String.format(Locale.US, "slot_machine_%d", slotRuleSet.getId()), slotRuleSet.id, SlotMachineConfig.class);
	}

	@Override
	public void initBonusGame() {
		// Nothing happens unless the host is MainActivity and a bonus is pending.
		if (getActivity() instanceof MainActivity && bonus != null) {
			core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_bonusgame);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bonusGameHeader.setBonusGameBet(String.valueOf(currentBet));
					// The verification retry budget is reset for each bonus game.
					verificationRetryCount = VERIFY_RETRY_COUNT;
					actionFooter.setVisibility(View.GONE);
					navBar.setVisibility(View.GONE);
					levelBar.setVisibility(View.GONE);
					chatBar.setVisibility(View.GONE);
					bonusGameHeader.setVisibility(View.VISIBLE);
					((MainActivity) getActivity()).enableNotificationSwipe(false);
					((MainActivity) getActivity()).enableBackButton(false);
				}
			});
			// Each type code maps to its own initializer. Any other code ends the bonus with the
			// creation-error path.
			switch (bonus.getBonusGameType()) {
				case 0:
					initMultipleChoice();
					break;
				case 1:
					initPachinko();
					break;
				case 2:
					initFishing();
					break;
				case 5:
					initYesNo();
					break;
				case 6:
					initBowling();
					break;
				default:
					onEndBonusGame(null);
					break;
			}


		}
	}

	@Override
	public void onBonusGameUpdate(final long score, final long multiplier, final String round) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bonusGameHeader.setBonusGameScore(score);
				bonusGameHeader.setBonusGameMultiplier(multiplier);
				bonusGameHeader.setBonusGameRound(round);
			}
		});
	}

	@Override
	public void onEndBonusGame(BonusGameResult result) {
		// A null result means the bonus game could not be created. A non-null result is sent for
		// verification instead of returning at once.
		if (result != null) {
			// The loading indicator is only shown while the fragment is resumed. Verification is
			// requested either way.
			if (isResumed()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingIndicator.setVisibility(View.VISIBLE);
					}
				});
			}
			bonusResult = result;
			// This needs bonus to be non-null, so it must run before returnFromBonusGame clears
			// it.
			core.slotsManager.verifyBonusGame(result, bonus.getOriginalJson(), slotRoom.instanceId, wasFreeSpin(), bonusGameVerifyCallback);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, getResources().getString(R.string.bonus_error_create), Toast.LENGTH_LONG).show();
				}
			});
			((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.game_music), 1);
			returnFromBonusGame(false);
		}
	}

	public void initMultipleChoice() {
		try {
			MultipleChoiceConfig config = getMultipleChoiceConfig();
			// The configured music is used when present, otherwise the default bonus track.
			if (config.music != null) {
				((MainActivity) getActivity()).changeMusic(config.music, false);
			} else {
				((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.bonus_music), false);
			}
			lastBonusGameConfig = config;
			game.initMultipleChoiceGame(bonus, config);
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load multiple choice game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}

	}

	public void initPachinko() {
		// This type is never played. It is always reported and ended as a creation error.
		FirebaseCrashlytics.getInstance().recordException(new AssertionError("WTF? Pachinko?"));
		onEndBonusGame(null);
	}

	public void initFishing() {
		try {
			FishingConfig config = getFishingConfig();
			if (config.music != null) {
				((MainActivity) getActivity()).changeMusic(config.music, false);
			} else {
				((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.bonus_music), false);
			}
			lastBonusGameConfig = config;
			game.initFishingGame(bonus, config);
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load fishing game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}
	}

	public void initYesNo() {
		try {
			YesNoConfig config = getYesNoConfig();
			if (config.music != null) {
				((MainActivity) getActivity()).changeMusic(config.music, false);
			} else {
				((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.bonus_music), false);
			}
			lastBonusGameConfig = config;
			game.initYesNoGame(bonus, config);
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load yesno game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}
	}

	public void initBowling() {
		try {
			lastBonusGameConfig = getBowlingConfig();
			game.initBowlingGame(bonus, getBowlingConfig());
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load yesno game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}
	}

	private MultipleChoiceConfig getMultipleChoiceConfig() throws IOException, ModelException, JSONException {
		// Bonus configs are named by bonus id, for example "bonus_game_7", and loaded for the
		// current rule set.
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, MultipleChoiceConfig.class);
	}

	private FishingConfig getFishingConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, FishingConfig.class);
	}

	private YesNoConfig getYesNoConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, YesNoConfig.class);
	}

	private BowlingConfig getBowlingConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, BowlingConfig.class);
	}

	/**
	 * This is true when every element of one is in other. An empty one is always a subset.
	 */
	private boolean isSubsetOf(Collection<String> one, Collection<String> other) {
		for (String item : one) {
			if (!other.contains(item)) {
				return false;
			}
		}
		return true;
	}

	public void returnFromBonusGame(final boolean successful) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Bonus state is cleared first, so a later onEndBonusGame or initBonusGame needs a
				// new bonus before it can run.
				bonusResult = null;
				bonus = null;
				bonusGameHeader.setVisibility(View.INVISIBLE);
				actionFooter.setVisibility(View.VISIBLE);
				navBar.setVisibility(View.VISIBLE);
				levelBar.setVisibility(View.VISIBLE);
				chatBar.setVisibility(View.VISIBLE);
				((MainActivity) getActivity()).enableNotificationSwipe(true);
				((MainActivity) getActivity()).enableBackButton(true);
				// A bonus win counts as the biggest only when it is strictly greater. For example,
				// 5000 against a previous 3000 is true, and 3000 against 3000 is false.
				final boolean biggestWin = bonusGameWinAmount > previousBiggestWin;
				// An existing shareReward is kept. A new one with zero balance and points is only
				// created when none is pending.
				if (biggestWin && shareReward == null) {
					shareReward = new ShareReward();
					shareReward.rewardType = 1;
					shareReward.rewardBalance = 0;
					shareReward.rewardPoints = 0;
				}
				postRunnable(new Runnable() {
					 @Override
					 public void run() {
						 game.endBonusGames();
						 // Free spins resume only after the bonus games are ended, using the
						 // room's current bet and line count.
						 if (freeSpins > 0) {
							 startFreeSpins(slotRoom.betAmount, slotRoom.numLines, false);
						 }
					 }
				});
				navBar.updateBalance();
				boolean returnToSlotsLayer = false;
				if (lastSlotResult != null) {
					if (lastWin != null) {
						updateLastWin(lastSlotResult.winAmount);
					}
					// A pending free-spin total defers returnToSlotsLayer until the modal closes.
					// For example, a win of 200 plus free spins of 800 shows 1000.
					if (lastSlotResult.freeSpinsWinningsTotal > 0 && getActivity() instanceof MainActivity) {
						boolean facebookConnected = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("facebook_linked", false);
						((MainActivity) getActivity()).showCommunityBonusModal(
								lastSlotResult.winAmount + lastSlotResult.freeSpinsWinningsTotal,
								null,
								shareReward,
								facebookConnected,
								new ModalListener() {
									@Override
									public void onModalClosed() {
										returnToSlotsLayer(successful);
									}
								}
						);
					} else {
						// Without the modal, return immediately after the win animations below are
						// queued.
						returnToSlotsLayer = true;
					}
					if (successful) {
						if (biggestWin) {
							Animation twirl = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.twirl_spin_button);
							buttonSpin.startAnimation(twirl);
							// previousBiggestWin only moves on a successful return that beat it.
							previousBiggestWin = lastSlotResult.winAmount;
						}
						// This is a final copy so the posted runnable can read it.
						final boolean topSpin = biggestWin;
						postRunnable(new Runnable() {
							@Override
							public void run() {
								if (topSpin) {
                                    game.newBiggestWinAnimation(lastSlotResult.winAmount);
									game.runBigWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
								} else {
									game.runPostBonusAnimation(core.currentUser.userId, lastSlotResult.winAmount);
								}
								game.animateWin(lastSlotResult.winLines);
							}
						});
					} else {
						postRunnable(new Runnable() {
							@Override
							public void run() {
								game.hideWinLines();
							}
						});
					}
					if (returnToSlotsLayer) {
						returnToSlotsLayer(successful);
					}
				} else {
					// Without a slot result, the return is always treated as unsuccessful,
					// whatever the caller passed.
					returnToSlotsLayer(false);
				}
			}
		});
	}

}

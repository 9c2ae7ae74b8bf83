/*
 * Runs a swipe-to-spin prize wheel bonus game on a WheelGame renderer, driven by the shared bonus
 * state in core.bonusGame. A swipe starts a local spin and sends an action request. The reply
 * replaces core.bonusGame, and updateGame parses its JSON choices, selected choices and results
 * into lists; the parsed result's choice id is then handed to the spinning wheel. onReachedResult
 * shows a chip win, an item win or a bomb prompt, and the answers to the bomb and spin-again
 * prompts go back to the server through their own callbacks. Each of the three requests arms an 8
 * s slow-connection toast that chains to ending the game 12 s later, and callbackActions cancels
 * that chain on any reply.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.DebugLog;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.managers.BonusManager;
import ata.crayfish.casino.models.WheelGameUpdate;
import ata.crayfish.casino.models.WheelGameUpdate.BonusGameChoice;
import ata.crayfish.casino.models.slots.BonusGameData.BonusGameChoiceSpecialImpl;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.Item;
import ata.crayfish.models.ItemInterface;

import com.badlogic.gdx.graphics.Color;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.String.format;

/**
 * WheelGame reports swipes, landings and prompt answers through the WheelGameDelegate methods
 * below.
 */
public class WheelFragment extends GameFragment implements WheelGame.WheelGameDelegate {

	private static final String TAG = WheelFragment.class.getCanonicalName();

    /**
     * Delay in ms before the slow-connection toast. The stop runnable is queued only when this
     * fires, so a request with no reply ends the game after 8000 + 12000 = 20000 ms.
     */
    private static final long SLOW_CONNECTION_DURATION = 8000;
    private static final long STOP_CONNECTION_DURATION = 12000;

	private WheelGame game;

    private ProgressBar loadingIndicator;

	private NavBar navBar;
	/**
	 * Choice the server says the wheel lands on. updateGame resets it to null, then sets it from
	 * the last results entry that carries a choice.
	 */
	private BonusGameChoice result;
    /**
     * Cleared when a prompt answer is sent and set again by callbackActions, so extra taps while a
     * request is pending are ignored.
     */
    private boolean allowPromptClicks = true;
    /**
     * Wheel segments in ascending choiceId order. The list object is never replaced: it is
     * refilled only when choicesType is 2 and otherwise patched in place from updatedChoices.
     */
    private List<BonusGameChoice> choices = new ArrayList<>();
    /**
     * Choices from the latest update when choicesType is not 2. beginRound merges them into
     * choices, and bombPromptCallback passes them to the bomb resolve animation.
     */
    private List<BonusGameChoice> updatedChoices = new ArrayList<>();
    /**
     * Lists of previously selected choices, one per numeric key, stored in ascending key order by
     * updateGame.
     */
    private List<List<BonusGameChoice>> selectedChoices = new ArrayList<>();
    /**
     * Bound to the main looper, so both timeout runnables run on the UI thread, where Toast can be
     * shown.
     */
    private Handler connectionHandler;
    /**
     * Set to false by onFreeSpinRequest.
     */
    private boolean freeSpinAvailable = true;

    /**
     * The toast is skipped when the fragment is detached, but the stop runnable is queued either
     * way.
     */
    public Runnable slowConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                Toast.makeText(context, getString(R.string.error_slow_internet), Toast.LENGTH_LONG).show();
            }
            connectionHandler.postDelayed(stopConnectionRunnable, STOP_CONNECTION_DURATION);
        }
    };

    public Runnable stopConnectionRunnable =  new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, "An error occured in the daily bonus. Please restart the app to try again.", Toast.LENGTH_LONG).show();
            // Gives up on the pending request and closes the wheel screen.
            onEndGame();
        }
    };

	/**
	 * updateGame is deferred through core.runAfterLogin. A parse failure there is only logged, so
	 * choices keeps whatever it held before.
	 */
	public WheelFragment() throws WheelGameUpdateException {
        connectionHandler = new Handler(Looper.getMainLooper());
		core = CasinoApplication.sharedApplication;
		core.runAfterLogin(new Runnable() {

			@Override
			public void run() {
				try {
					updateGame();
				} catch (WheelGameUpdateException e) {
					DebugLog.e("WheelGame", e.toString());
				}
			}
		});
	}

	/**
	 * Keys each tech-tree item by id so the wheel can look up item labels. A duplicate id would
	 * make ImmutableMap.Builder.build throw IllegalArgumentException.
	 */
	private ImmutableMap<Integer, ItemInterface> prepareItemsMap() {
		ImmutableMap.Builder<Integer, ItemInterface> builder = new ImmutableMap.Builder<>();

		for (Item i : core.techTree.getItems()) {
			builder.put(i.id, i);
		}

		return builder.build();
	}

	/**
	 * Without a bonus game the screen closes at once and the bare layout is returned without a
	 * wheel. Otherwise the wheel colors are read, the WheelGame view is added to the frame, and
	 * the first round starts only after the game reports that it has initialized.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_wheel, container, false);

        if (core.bonusGame == null) {
            onEndGame();
            return view;
        }

		List<Color> colors = new ArrayList<>();

		// Unpacks the red, green and blue bytes of the packed color into 0..1 floats, dropping its
		// alpha for a fixed 1. For example 0xFF3366CC gives r = 0x33/255 = 0.2, g = 0x66/255 = 0.4
		// and b = 0xCC/255 = 0.8.
		int rgb = getResources().getColor(R.color.wheel_a);
		float r = ((rgb & 0xFF0000) >> 16) / 255.0f;
		float g = ((rgb & 0xFF00) >> 8) / 255.0f;
		float b = ((rgb & 0xFF) >> 0) / 255.0f;
		colors.add(new Color(r, g, b, 1));

		rgb = getResources().getColor(R.color.wheel_b);
		r = ((rgb & 0xFF0000) >> 16) / 255.0f;
		g = ((rgb & 0xFF00) >> 8) / 255.0f;
		b = ((rgb & 0xFF) >> 0) / 255.0f;
		colors.add(new Color(r, g, b, 1));

		// Same conversion for the label color, which is passed separately from the two alternating
		// segment colors.
		rgb = getResources().getColor(R.color.wheel_text);
		r = ((rgb & 0xFF0000) >> 16) / 255.0f;
		g = ((rgb & 0xFF00) >> 8) / 255.0f;
		b = ((rgb & 0xFF) >> 0) / 255.0f;
		Color textColor = new Color(r, g, b, 1);

        // The segment count is choices.size() at this moment, so it depends on updateGame having
        // already filled choices. Otherwise it is 0.
        game = new WheelGame(this, audio, choices.size(), core.bonusGame.totalRounds, prepareItemsMap(), textColor, colors, core.getAssetDPI());
		View gameView = initializeForView(game);
		((FrameLayout)view.findViewById(R.id.minigame_frame)).addView(gameView);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);
        navBar = (NavBar)view.findViewById(R.id.nav_bar);
        navBar.updateBalance(true);

		// On success the first round starts and the spinner is hidden through runOnUiThread. Both
		// failure kinds are logged, recorded to Crashlytics and close the game.
		game.addInitializeListener(new CrayfishGame.InitializeListener() {
			@Override
			public void onInitialized() {
                core.mediaManager.startEventOneShot("BonusRevealSpecial");
				beginRound("SWIPE TO SPIN AND WIN!");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }

			@Override
			public void onFailure(Exception e) {
				Log.w(TAG, "Cannot initialize game", e);
				FirebaseCrashlytics.getInstance().recordException(e);
                onEndGame();
			}

			@Override
			public void onOutOfMemory(OutOfMemoryError e) {
				Log.w(TAG, "Cannot initialize game", e);
				FirebaseCrashlytics.getInstance().recordException(e);
                onEndGame();
            }
		});

		return view;
	}

    @Override
    public void onLoadView() {
        // Only for a logged-in user, nav bar balance auto-update is turned off. The balance then
        // changes only through the explicit updateBalance calls made by this fragment.
        if (!core.isLoggedIn()) {
            return;
        }

        if (navBar != null) {
            navBar.setBalanceAutoUpdate(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Switches to the bonus music only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).changeMusic(getActivity().getResources().getString(R.string.bonus_music), false);
        }
    }

    @Override
    public void onStop() {
        // Stops the spin sound started in onSwipeWheel, so it does not keep playing after the
        // screen leaves.
        core.mediaManager.stopEventInstance("ArmSequence", 0, MediaManager.StopMode.ALLOW_FADEOUT);
        super.onStop();
    }

	@Override
    public void onSwipeWheel(float velocity) {
        // Swipes are ignored unless the wheel is ready and idle and the server state is waiting
        // for an action. Speed is clamped to ±2000 and then negated, so 3500 becomes -2000 and
        // -150 becomes 150. The server still gets the unclamped velocity cast to int, e.g. 3500.7
        // becomes 3500.
        if (game.isReady() && !game.isSpinning() && core.bonusGame.state == WheelGameChoice.STATE_WAITING_ACTION) {
            float spinVelocity;
            if (velocity > 0) {
                spinVelocity = min(velocity, 2000);
            } else {
                spinVelocity = max(velocity, -2000);
            }
            spinVelocity = - spinVelocity; // the wheel spins in the opposite direction of the swipe

            game.setBannerVisibility(false);
            game.spinWheel(spinVelocity);

            // The wheel spins before the server answers. actionCallback later supplies the choice
            // to stop on, and the timeout chain starts now.
            core.mediaManager.startEventInstance("ArmSequence", 0, new float[0], null);
            core.bonusManager.action(core.bonusGame.id, (int) velocity, actionCallback);
            connectionHandler.postDelayed(slowConnectionRunnable, SLOW_CONNECTION_DURATION);
        }
    }

    @Override
    public void onGetWheelItem(final int row, final int col, final WheelGameChoice choice) {
        // The first special's value is read as the item id, and the asset key is built from it,
        // e.g. id 42 gives "item_42". An unknown item leaves that segment without an image.
        Item item = core.techTree.getItem(((BonusGameData.BonusGameChoiceSpecial)choice.getSpecials().get(0)).getValue());
        if (item != null) {
            setItem(row, col, choice, "item_" + item.id);
        }
    }

	@Override
    public void onReachedResult() {
        // Chooses the outcome from result. With no specials it is a chip win. A first special of
        // type 4 is the bomb: it shows stateString and stateValue as the prompt details and cost.
        // Any other special is an item win.
        game.setNextPrize(result);

		if ((result.getSpecials() == null) || (result.getSpecials().size() == 0)) {
			game.runNextSpinAnimation(core.bonusGame.state, core.bonusGame.stateValue);
			beginRound(format("YOU WON: %d CHIPS", result.getWinAmount()));
            core.mediaManager.startEventOneShot("CoinsWin1");
        } else {
            BonusGameChoiceSpecialImpl choiceSpecial = result.getSpecials().get(0);
            if (choiceSpecial.type == 4) {
                game.setBannerText("OH NO! A BOMB!!!");
                game.setBannerVisibility(true);
                game.setDetailsText(core.bonusGame.stateString);
                game.setDetailsCost(String.valueOf(core.bonusGame.stateValue));
                game.runBombWarningAnimation();
                core.mediaManager.startEventOneShot("BonusRevealGameOver");
            } else {
                game.runNextSpinAnimation(core.bonusGame.state, core.bonusGame.stateValue);
                game.runItemWinSound();

				Item item = core.techTree.getItem(choiceSpecial.value);
				// The item banner uses the description up to the first '!', so "Golden Shell! Rare
				// find" shows "Golden Shell". Without a '!' the item name is used, and an unknown
				// item falls back to the swipe prompt.
				int index = item == null ? -1 : item.description.indexOf('!');
				if (item == null) {
					beginRound("SWIPE TO SPIN AND WIN!");
				} else if (index == -1) {
					beginRound(format("YOU WON: %s", item.name));
				} else {
					beginRound(format("YOU WON: %s", item.description.substring(0, index)));
				}
            }
        }

        // Runs after every branch, so the spin sound always stops on landing.
        core.mediaManager.stopEventInstance("ArmSequence", 0, MediaManager.StopMode.ALLOW_FADEOUT);
        core.mediaManager.startEventOneShot("TreasureBonusReveal");
    }

    @Override
    public void onDefuseBombPrompt(final boolean isAccepted) {
        // Accepting with a cost compares points with stateValue. With 40 points and a cost of 50,
        // the out-of-chips dialog opens and nothing is sent, leaving allowPromptClicks true so the
        // player can answer again. Declining, or a null cost, skips the check.
        if (!allowPromptClicks) {
            return;
        }
        if (isAccepted && core.bonusGame.stateValue != null) {
            if (core.currentUser.bankAccount.points < core.bonusGame.stateValue) {
                showOutOfDiamondsDialog(core.bonusGame.stateValue);
                return;
            }
        }
        if (isAccepted) {
            core.metricsManager.pingEvent(R.string.metrics_wheel_bomb_defuse);
        } else {
            core.metricsManager.pingEvent(R.string.metrics_wheel_bomb_defuse_decline);
        }
        // callbackActions sets this back on the reply. The slow timer covers the request
        // meanwhile.
        allowPromptClicks = false;
        core.bonusManager.promptResponse(core.bonusGame.id, isAccepted ? BonusManager.UserResponse.YES : BonusManager.UserResponse.NO, bombPromptCallback);
        connectionHandler.postDelayed(slowConnectionRunnable, SLOW_CONNECTION_DURATION);
    }

    @Override
    public void onSpinAgainPrompt(final boolean isAccepted) {
        // Same guard and cost check as the bomb prompt.
        if (!allowPromptClicks) {
            return;
        }
        if (isAccepted && core.bonusGame.stateValue != null) {
            if (core.currentUser.bankAccount.points < core.bonusGame.stateValue) {
                showOutOfDiamondsDialog(core.bonusGame.stateValue);
                return;
            }
        }
        if (isAccepted) {
            core.metricsManager.pingEvent(R.string.metrics_wheel_spin_again);
        } else {
            core.metricsManager.pingEvent(R.string.metrics_wheel_spin_again_decline);
        }
        allowPromptClicks = false;
        // Only this prompt shows the spinner, and both paths of spinAgainPromptCallback hide it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });
        core.bonusManager.promptResponse(core.bonusGame.id, isAccepted ? BonusManager.UserResponse.YES : BonusManager.UserResponse.NO, spinAgainPromptCallback);
        connectionHandler.postDelayed(slowConnectionRunnable, SLOW_CONNECTION_DURATION);
    }

    /**
     * Posted through runOnUiThread so the dialog opens on the UI thread whatever thread the prompt
     * handler runs on.
     */
    private void showOutOfDiamondsDialog(final int spinCost) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showOutOfChipsDialog(WheelFragment.this, core, navBar, 0L, spinCost);
            }
        });
    }

	@Override
    public void onEndGame() {
		// Post to UI thread.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity activity = (MainActivity) getActivity();
					if (activity != null) {
						activity.endWheelGame();
					}
				}
			});
		}
	}

    @Override
    public void onUpdateNavBarBalance() {
        // Balance refresh requested by the game is moved onto the UI thread, since auto-update is
        // off.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navBar.updateBalance();
            }
        });
    }

    @Override
    public void onFreeSpinRequest() {
        freeSpinAvailable = false;
    }

	/**
	 * Waits for core.runAfterLogin, merges pending updatedChoices, then through postRunnable
	 * reloads the wheel with choices, roundType and 2500f and shows the subtitle. In STATE_PROMPT,
	 * stateString becomes the post-game popup title; otherwise it is the general info text.
	 */
	public void beginRound(final String subtitle) {
		core.runAfterLogin(new Runnable() {
			@Override
			public void run() {
				if (updatedChoices != null && updatedChoices.size() > 0) {
					updateChoices();
				}

				postRunnable(new Runnable() {
					@Override
					public void run() {
						game.setBonusGame(castToArrayList(choices), core.bonusGame.roundType, 2500f);
						game.setBannerText(subtitle);
						game.setBannerVisibility(true);
						if (core.bonusGame.state == WheelGameChoice.STATE_PROMPT) {
							game.setPostGamePopupTitle(core.bonusGame.stateString);
						} else {
							game.setGeneralInfoText(core.bonusGame.stateString);
						}
                        game.beginRound(core.bonusGame.state, core.bonusGame.stateValue);
                    }
				});
			}
		});
	}

    /**
     * Replaces each updated choice in place by matching choiceId, so the wheel keeps its order and
     * size. The first id not found stops the loop: with ids [1,2,3] and updates [2,9,3], 2 is
     * replaced, 9 ends the loop and 3 is never applied. updatedChoices is not cleared here.
     */
    private void updateChoices() {
        for (BonusGameChoice choice : updatedChoices) {
            int index = 0;
            for (BonusGameChoice origChoice : choices) {
                if (origChoice.getChoiceId() == choice.getChoiceId()) {
                    break;
                }
                index++;
            }

            if (index < choices.size()) {
                choices.set(index, choice);
            } else {
                break;
            }
        }
    }

	/**
	 * Fetches the image bytes for key and hands them to the game through postRunnable. A failed
	 * fetch does nothing, so that segment stays without an image.
	 */
	public void setItem(final int row, final int col, final WheelGameChoice choice, final String key) {
		core.assetManager.getAssetBitmap(key, new Callback<byte[]>() {
			@Override
			public void onSuccess(final byte[] result) throws FriendlyException {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						game.setItem(row, col, choice, result);
					}
				});
			}

			@Override
            public void onFailure(Failure failure) {
			}
		});
	}

    /**
     * First step of every server callback. On failure it toasts the friendly message. It removes
     * both timeout runnables because the slow one may already have run and queued the stop one,
     * and it re-enables prompt answers.
     */
    public void callbackActions(final Failure failure) {
        if (failure != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
        connectionHandler.removeCallbacks(slowConnectionRunnable);
        connectionHandler.removeCallbacks(stopConnectionRunnable);
        allowPromptClicks = true;
    }

	/**
	 * Restores the state held before the failed reply, reparses it and restarts the round from it.
	 * If that state cannot be parsed either, the game ends instead.
	 */
	public void retryRound(WheelGameUpdate oldBonusGame) {
        core.bonusGame = oldBonusGame;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "An error has occurred. Please try again", Toast.LENGTH_LONG).show();
            }
        });

        try {
            updateGame();
        } catch (WheelGameUpdateException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Error in daily bonus game. Please try again later", Toast.LENGTH_LONG).show();
                    onEndGame();
                }
            });
            return;
        }

        game.stopWheel();
        game.shiftWheelDown(0);
        DebugLog.e(TAG, "Retrying round");
        game.beginRound(core.bonusGame.state, core.bonusGame.stateValue);
    }

    /**
     * Expects {"win_amount": int, "specials": [{"type": int, "value": int}, ...]}, and a missing
     * or mistyped key throws JSONException. choiceId is left for the caller to set. For example
     * {"win_amount":500,"specials":[]} yields a 500-chip choice with no specials, which
     * onReachedResult treats as a chip win.
     */
    public WheelGameUpdate.BonusGameChoice getChoiceFromJson(JSONObject json) throws JSONException {
        WheelGameUpdate.BonusGameChoice choice = new WheelGameUpdate.BonusGameChoice();
        choice.winAmount = json.getInt("win_amount");
        JSONArray specials = json.getJSONArray("specials");
        choice.specials = new ArrayList<>();
        for (int i = 0; i < specials.length(); i++) {
            BonusGameChoiceSpecialImpl special = new BonusGameChoiceSpecialImpl();
            special.type = specials.getJSONObject(i).getInt("type");
            special.value = specials.getJSONObject(i).getInt("value");
            choice.getSpecials().add(special);
        }
        return choice;
    }

	/**
	 * Reparses core.bonusGame into result, choices, updatedChoices and selectedChoices. Null
	 * fields of the shared object are filled with defaults in place. A null bonus game toasts when
	 * a context exists and then ends the game.
	 */
	private void updateGame() throws WheelGameUpdateException {
        result = null;
        selectedChoices.clear();
		if (core.bonusGame == null) {
			if (context != null) {
				Toast.makeText(context, "An error occured in the daily bonus. Please re-login to play again.", Toast.LENGTH_LONG).show();
			}
			onEndGame();
			return;
		}

		if (core.bonusGame.roundType == null) {
			core.bonusGame.roundType = 2;
		}

		if (core.bonusGame.choicesType == null) {
			core.bonusGame.choicesType = 0;
		}

		if (core.bonusGame.totalRounds == null) {
			core.bonusGame.totalRounds = 3;
		}

		if (core.bonusGame.stateString == null) {
			core.bonusGame.stateString = "SWIPE TO SPIN AND WIN!";
		}

        // updatedChoices is rebuilt on every update. choices is cleared only by the full reload
        // below.
        updatedChoices.clear();

        if (core.bonusGame.choices != null) {
            // choicesType 2 reloads the whole wheel. Each key is parsed as the choice id, and
            // non-object values are skipped. A non-numeric key throws NumberFormatException, which
            // is not a JSONException and passes this catch.
            if (core.bonusGame.choicesType == 2) {
                choices.clear();
                for (Iterator<String> iter = core.bonusGame.choices.keys(); iter.hasNext();) {
                    String key = iter.next();
                    try {
                        if (core.bonusGame.choices.get(key) instanceof JSONObject) {
                            WheelGameUpdate.BonusGameChoice choice = getChoiceFromJson(core.bonusGame.choices.getJSONObject(key));
                            choice.choiceId = Integer.parseInt(key);
                            choices.add(choice);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse choice JSON: " + e.toString());
                        throw new WheelGameUpdateException("Failed to parse choice JSON: " + e.toString());
                    }
                }

                // Sorts numerically because key order from JSONObject is not fixed: keys "10",
                // "2", "7" give ids 2, 7, 10, while a string sort would give 10, 2, 7.
                Collections.sort(choices, new Comparator<BonusGameChoice>() {
                    @Override
                    public int compare(BonusGameChoice lhs, BonusGameChoice rhs) {
                        if (lhs.getChoiceId() > rhs.getChoiceId()) {
                            return 1;
                        } else if (lhs.getChoiceId() < rhs.getChoiceId()) {
                            return -1;
                        }
                        return 0;
                    }
                });
            } else {
                // Other choice types are partial updates, kept in updatedChoices and applied by
                // beginRound.
                for (Iterator<String> iter = core.bonusGame.choices.keys(); iter.hasNext();) {
                    String key = iter.next();
                    try {
                        if (core.bonusGame.choices.get(key) instanceof JSONObject) {
                            WheelGameUpdate.BonusGameChoice choice = getChoiceFromJson(core.bonusGame.choices.getJSONObject(key));
                            choice.choiceId = Integer.parseInt(key);
							updatedChoices.add(choice);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse choice JSON: " + e.toString());
                        throw new WheelGameUpdateException("Failed to parse choice JSON: " + e.toString());
                    }
                }
            }
        }

        // Each key maps to an array of {choice_id, choice}. Inside this loop, the names choices
        // and selectedChoices are locals that hide the fields; the field selectedChoices is filled
        // only after the loop.
        if (core.bonusGame.selectedChoices != null) {
            Map<Integer, List<WheelGameUpdate.BonusGameChoice>> mapChoices = Maps.newHashMap();
            for (Iterator<String> iter = core.bonusGame.selectedChoices.keys(); iter.hasNext();) {
                String key = iter.next();
                List<WheelGameUpdate.BonusGameChoice> choices = new ArrayList<>();
                try {
                    if (core.bonusGame.selectedChoices.get(key) instanceof JSONArray) {
                        JSONArray selectedChoices = core.bonusGame.selectedChoices.getJSONArray(key);
                        for (int i = 0; i < selectedChoices.length(); i++) {
                            WheelGameUpdate.BonusGameChoice choice = getChoiceFromJson(selectedChoices.getJSONObject(i).getJSONObject("choice"));
                            choice.choiceId = selectedChoices.getJSONObject(i).getInt("choice_id");
                            choices.add(choice);
                        }
                        mapChoices.put(Integer.parseInt(key), choices);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse selected choices JSON: " + e.toString());
                    throw new WheelGameUpdateException("Failed to parse selected choices JSON: " + e.toString());
                }
            }

            // this ensures that selected choices are stored in the correct order
            Set<Integer> keys = new TreeSet<>(mapChoices.keySet());
            // TreeSet sorts the keys numerically, so keys "3", "1", "2" add their lists in the
            // order 1, 2, 3.
            for (int k : keys) {
                selectedChoices.add(mapChoices.get(k));
            }
        }

        // Entries without a choice, or whose choice is JSON null (read back as the string "null"),
        // are skipped. The last usable entry wins, so [{choice:A}, {choice:null}] gives A.
        if (core.bonusGame.results != null) {
            try {
                for (int i = 0; i < core.bonusGame.results.length(); i++) {
                    if (!core.bonusGame.results.getJSONObject(i).has("choice") || core.bonusGame.results.getJSONObject(i).getString("choice").equals("null")) {
                        continue;
                    }

                    result = getChoiceFromJson(core.bonusGame.results.getJSONObject(i).getJSONObject("choice"));
                    result.choiceId = core.bonusGame.results.getJSONObject(i).getInt("choice_id");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse results JSON: " + e.toString());
                throw new WheelGameUpdateException("Failed to parse results JSON: " + e.toString());
            }
        }

        // Debug dump of the parsed state; it has no effect on the game.
        if (result != null) {
            Log.d(TAG, "Verify result: ");
            Log.d(TAG, "................choiceId: " + result.getChoiceId());
            Log.d(TAG, "...............winAmount: " + result.getWinAmount());
            for (BonusGameChoiceSpecialImpl special : result.getSpecials()) {
                Log.d(TAG, "....................type: " + special.getType());
                Log.d(TAG, "...................value: " + special.getValue());
            }
        } else {
            Log.d(TAG, "Result is null");
        }
        Log.d(TAG, "");
        if (choices.size() != 0) {
            Log.d(TAG, "Verify choices: ");
            for (BonusGameChoice choice : choices) {
                Log.d(TAG, "................choiceId: " + choice.getChoiceId());
                Log.d(TAG, "...............winAmount: " + choice.getWinAmount());
                for (BonusGameChoiceSpecialImpl special : choice.getSpecials()) {
                    Log.d(TAG, "....................type: " + special.getType());
                    Log.d(TAG, "...................value: " + special.getValue());
                }
                Log.d(TAG, "-----------------------------------------------");
            }
        } else {
            Log.d(TAG, "No choices");
        }
        Log.d(TAG, "");
        if (selectedChoices.size() != 0) {
            Log.d(TAG, "Verify selectedChoices: ");
            for (List<BonusGameChoice> selectedChoice : selectedChoices) {
                for (BonusGameChoice choice : selectedChoice) {
                    Log.d(TAG, "................choiceId: " + choice.getChoiceId());
                    Log.d(TAG, "...............winAmount: " + choice.getWinAmount());
                    for (BonusGameChoiceSpecialImpl special : choice.getSpecials()) {
                        Log.d(TAG, "....................type: " + special.getType());
                        Log.d(TAG, "...................value: " + special.getValue());
                    }
                    Log.d(TAG, "-----------------------------------------------");
                }
                Log.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++");
            }
        } else {
            Log.d(TAG, "No selected choices");
        }
        Log.d(TAG, "");
	}

    /**
     * Reply to a swipe. The old state is kept for rollback. A parse error, or a reply with no
     * result, restores that state through retryRound. Otherwise the spinning wheel gets the choice
     * id to land on.
     */
    public Callback<WheelGameUpdate> actionCallback = new Callback<WheelGameUpdate>() {
		@Override
        public void onSuccess(WheelGameUpdate result) throws FriendlyException {
            callbackActions(null);
            WheelGameUpdate oldBonusGame = core.bonusGame;
			core.bonusGame = result;
			try {
				updateGame();
			} catch (WheelGameUpdateException e) {
                retryRound(oldBonusGame);
                return;
            }

			if (WheelFragment.this.result == null) {
				// if there is still no result, then try again.
                retryRound(oldBonusGame);
			} else {
				game.setResult(WheelFragment.this.result.getChoiceId());
			}
		}

		// core.bonusGame is left as it was, so the state check in onSwipeWheel still allows a new
		// swipe once the wheel has stopped.
		@Override
		public void onFailure(Failure failure) {
            callbackActions(failure);
            game.stopWheel();
            DebugLog.e(TAG, "Failed to get wheel action: " + failure.friendlyMessage);
		}
	};

    /**
     * A parse error is routed to onFailure, which toasts. If the state is back to waiting for an
     * action, the bomb is resolved with the freshly parsed updatedChoices; otherwise the animation
     * gets null and false. The balance is refreshed because defusing can cost points.
     */
    public Callback<WheelGameUpdate> bombPromptCallback = new Callback<WheelGameUpdate>() {
        @Override
        public void onSuccess(WheelGameUpdate result) throws FriendlyException {
            callbackActions(null);
            core.bonusGame = result;
            try {
                updateGame();
            } catch (WheelGameUpdateException e) {
                bombPromptCallback.onFailure(new Failure("Failed to update game"));
                return;
            }

            game.setDetailsText(core.bonusGame.stateString);
            if (core.bonusGame.state == WheelGameChoice.STATE_WAITING_ACTION) {
                game.runBombResolveAnimation(castToArrayList(WheelFragment.this.updatedChoices), true);
            } else {
                game.runBombResolveAnimation(null, false);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBar.updateBalance();
                }
            });
        }

        @Override
        public void onFailure(Failure failure) {
            callbackActions(failure);
            DebugLog.e(TAG, "Failed to get bombPrompt: " + failure.friendlyMessage);
        }
    };

    /**
     * Hides the spinner, reparses, refreshes the balance, and on the game's thread either ends the
     * game on STATE_GAME_OVER or plays the spin-again animation and starts a new round.
     */
    public Callback<WheelGameUpdate> spinAgainPromptCallback = new Callback<WheelGameUpdate>() {
        @Override
        public void onSuccess(WheelGameUpdate result) throws FriendlyException {
            loadingIndicator.setVisibility(View.GONE);
            callbackActions(null);
            core.bonusGame = result;
            try {
                updateGame();
            } catch (WheelGameUpdateException e) {
                spinAgainPromptCallback.onFailure(new Failure("Failed to update game"));
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBar.updateBalance();
                }
            });

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    game.setGeneralInfoText(core.bonusGame.stateString);
                    game.setGeneralInfoButtonVisibility(false);
                    if (core.bonusGame.state == WheelGameChoice.STATE_GAME_OVER) {
                        WheelFragment.this.onEndGame();
                    } else {
                        game.runSpinAgainAnimation();
                        beginRound("SWIPE TO SPIN AND WIN!");
                    }
                }
            });
        }

        // The spinner is hidden and prompt answers are re-enabled, so the player can answer the
        // prompt again.
        @Override
        public void onFailure(Failure failure) {
            loadingIndicator.setVisibility(View.GONE);
            callbackActions(failure);
            DebugLog.e(TAG, "Failed to get spinAgainPrompt: " + failure.friendlyMessage);
        }
    };

    /**
     * Carries a parse error text. toString returns only that text, and getMessage stays null
     * because nothing is passed to Exception.
     */
    public static class WheelGameUpdateException extends Exception {

        private final String error;

        public WheelGameUpdateException(String error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return this.error;
        }
    }

    /*
     * WheelGame expects an ArrayList, so other lists are copied into one.
     */
    private static <T> ArrayList<T> castToArrayList(List<T> list) {
        // choices is always an ArrayList, so WheelGame receives that same list object, and later
        // in-place edits by updateGame and updateChoices act on it. Null is returned as is.
        if (list == null) {
            return null;
        } else if (list instanceof ArrayList) {
            return (ArrayList<T>) list;
        } else {
            return new ArrayList<>(list);
        }
    }
}

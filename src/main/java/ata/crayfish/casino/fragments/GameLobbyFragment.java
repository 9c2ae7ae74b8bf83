/*
 * Builds a lobby screen that, for game type 2, lists slot machines in a ListView, scrolls to a
 * chosen row, and joins a room when an unlocked machine is tapped. onCreateView resolves the game
 * type and styles the header and footer, then waits on core.runAfterLogin before registering
 * listeners and calling loadView, which builds the adapter from core.techTree. While resumed, a
 * task on ATAApplication.WORKERS refreshes the visible rows once per second, and the activity,
 * jackpot and level listeners refresh the adapter when data changes. A tap on an unlocked machine
 * disables the list until the join callback re-enables it, and loadView shows an "Unsupported game
 * type" toast for any type other than 2.
 */
package ata.crayfish.casino.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.SlotMachineAdapter;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.LobbyButtonList;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.ProfileBar;
import ata.crayfish.casino.widgets.PurchaseSlotMachineDialog;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameLobbyFragment extends BaseFragment {
    private static final String TAG = GameLobbyFragment.class.getCanonicalName();
    
    /**
     * Key used in both the fragment arguments and the saved-state bundle, so one name carries the
     * lobby type either way.
     */
    public static final String GAME_TYPE = "gameType";
    /**
     * Argument key; when true, loadView scrolls to the first point-operated machine instead of the
     * last machine played.
     */
    public static final String SCROLL_TO_DIAMOND_MACHINES = "scrollToDiamondMachines";

    /**
     * Zero means not yet resolved; onCreateView replaces it from saved state, then from arguments,
     * falling back to 2 (slots).
     */
    private int gameType = 0;
    /**
     * Slot level last seen; onLevelChangeListener compares against it so unrelated user data
     * changes don't redraw the list.
     */
    private int oldUserLevel = 0;

    private ImageView background;
    private ListView selection;
    private ImageView headerBackground, footerBackground;

    private SlotMachineAdapter slotAdapter;
    /**
     * Handle for the once-per-second updater; onResume schedules it and onPause cancels it, so
     * polling runs only while the fragment is resumed.
     */
    private ScheduledFuture<?> pollFuture;
    private View banner;
    private boolean scrollToDiamondMachines = false;
    
    private NavBar navBar;
    private ProgressBar loadingIndicator;
    private LobbyButtonList buttonList;
    private ProfileBar profileBar;

    /**
     * Redraws rows when the user's game activity changes, but only on the slots lobby and while
     * resumed.
     */
    private LoginUser.OnActivityChangeListener activityChangeListener = new LoginUser.OnActivityChangeListener() {
        @Override
        public void onChange(GameActivity activity) {
            if (gameType == 2 && isResumed()) {
                slotAdapter.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Runs on a worker thread each second; the adapter check keeps it idle until loadView has
     * attached the adapter after login.
     */
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (gameType == 2 && selection.getAdapter() != null && isResumed()) {
                slotAdapter.updateViews(selection);
            }
        }
    };
    
    /**
     * Not gated on isResumed, so jackpot values keep updating while the fragment is paused.
     */
    private SlotsManager.JackpotListener jackpotListener = new SlotsManager.JackpotListener() {
        @Override
        public void onJackpotUpdated() {
            if (gameType == 2 && selection.getAdapter() != null) {
                slotAdapter.setupJackpotInfo();
            }
        }
    };
    
    /**
     * Fires on any user data change; only a different slotLevel triggers a redraw, e.g. level 5 to
     * 6 refreshes, while 6 to 6 does nothing.
     */
    private LoginUser.OnDataChangeListener onLevelChangeListener = new LoginUser.OnDataChangeListener() {
        @Override
        public void onChange(LoginUser user) {
            if (user.slotLevel != oldUserLevel) {
                oldUserLevel = user.slotLevel;
                slotAdapter.notifyDataSetChanged();
            }
        };
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes precedence, so a recreated fragment keeps its lobby even if the
        // arguments differ.
        if (savedInstanceState != null) {
            gameType = savedInstanceState.getInt(GAME_TYPE, 0);
        }
        /** Otherwise, try to find the gameType in the arguments **/
        if (gameType == 0) {
            // Reached on first creation, or when the saved value was 0.
            gameType = getArguments().getInt(GAME_TYPE, 2);
        }
        
        
        if (core.currentUser != null) {
            oldUserLevel = core.currentUser.slotLevel;
        }
        
        // Read from arguments only, so the scroll request is applied again whenever the view is
        // recreated.
        scrollToDiamondMachines = getArguments().getBoolean(SCROLL_TO_DIAMOND_MACHINES, false);
        
        View layout = inflater.inflate(R.layout.fragment_game_lobby, container, false);
        
        /** Initialize data **/
        background = (ImageView) layout.findViewById(R.id.iv_background);
        selection = (ListView) layout.findViewById(R.id.lv_game_lobby_select);
        loadingIndicator = (ProgressBar) layout.findViewById(R.id.pb_loading_indicator);
        navBar = (NavBar) layout.findViewById(R.id.nav_bar);
        profileBar = (ProfileBar) layout.findViewById(R.id.profile_bar);
        buttonList = (LobbyButtonList) layout.findViewById(R.id.lobby_button_list);
        
        // Decoding the large lobby image can exhaust memory; on OutOfMemoryError the screen simply
        // goes without the background.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_slot_lobby));
        } catch(OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        // The show_lobby resource flag chooses the nav bar's left button type and whether the
        // lobby button list is shown.
        if (getResources().getBoolean(R.bool.show_lobby)) {
            navBar.setLeftButtonType(503);
            buttonList.setVisibility(View.GONE);
        } else {
            navBar.setLeftButtonType(504);
            buttonList.setVisibility(View.VISIBLE);
        }
        
        /** Switch between views depending on gameType **/
        switch (gameType) {
            case 2:
                LinearLayout.LayoutParams selectionParams = (LinearLayout.LayoutParams)selection.getLayoutParams();
                
                // set margins
                int myMargins = (int)(30*core.getAssetDPI() + 0.5f);
                // The margin is 30 scaled by core.getAssetDPI() and rounded by adding 0.5 before
                // truncating; with a factor of 1.33 that is 39.9 + 0.5 = 40.4, giving 40 px above
                // and below the list.
                selectionParams.setMargins(0, myMargins, 0, myMargins);
                selection.setLayoutParams(selectionParams);
                
                /** Show the header with the slots title **/
                layout.findViewById(R.id.rl_header_container).setVisibility(View.VISIBLE);
                ((ImageView)layout.findViewById(R.id.iv_header)).setImageResource(R.drawable.title_slots);
                
                // set up animations
                headerBackground = (ImageView) layout.findViewById(R.id.iv_header_bg);
                headerBackground.setImageResource(R.drawable.animation_header_lights);
                // The resource must be an animation-list for this cast to succeed; start() begins
                // the looping header lights.
                AnimationDrawable rocketAnimation = (AnimationDrawable) headerBackground.getDrawable();
                rocketAnimation.start();
                
                footerBackground = (ImageView) layout.findViewById(R.id.iv_footer_bg);
                footerBackground.setVisibility(View.VISIBLE);
                footerBackground.setImageResource(R.drawable.animation_footer_lights);
                AnimationDrawable rocketAnimation2 = (AnimationDrawable) footerBackground.getDrawable();
                rocketAnimation2.start();
                
                break;
                
            // Same layout changes as slots, with poker title and card-themed light animations;
            // loadView still has no poker list, so this type ends with the unsupported toast.
            case 3:
                LinearLayout.LayoutParams selectionParams2 = (LinearLayout.LayoutParams)selection.getLayoutParams();
                
                // set margins
                int myMargins2 = (int)(30*core.getAssetDPI() + 0.5f);
                selectionParams2.setMargins(0, myMargins2, 0, myMargins2);
                selection.setLayoutParams(selectionParams2);
                
                /** Show the header with the poker title **/
                layout.findViewById(R.id.rl_header_container).setVisibility(View.VISIBLE);
                ((ImageView)layout.findViewById(R.id.iv_header)).setImageResource(R.drawable.title_poker);
                
                // set up animations
                headerBackground = (ImageView) layout.findViewById(R.id.iv_header_bg);
                headerBackground.setImageResource(R.drawable.animation_header_cards_lights);
                AnimationDrawable rocketAnimation3 = (AnimationDrawable) headerBackground.getDrawable();
                rocketAnimation3.start();
                
                footerBackground = (ImageView) layout.findViewById(R.id.iv_footer_bg);
                footerBackground.setVisibility(View.VISIBLE);
                footerBackground.setImageResource(R.drawable.animation_footer_cards_lights);
                AnimationDrawable rocketAnimation4 = (AnimationDrawable) footerBackground.getDrawable();
                rocketAnimation4.start();
                
                break;

            default:
                // Other types get the lobby header inflated with its image cleared and hidden.
                banner = inflater.inflate(R.layout.header_game_lobby, null, false);
                ((ImageView) banner.findViewById(R.id.iv_lobby_header)).setImageResource(0);
                banner.findViewById(R.id.iv_lobby_header).setVisibility(View.GONE);
                break;
        }
        
        /** Once the user has logged in, proceed to load the rooms! */
        core.runAfterLogin(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached before login completed; returning here skips
                // listener registration and loadView.
                if (getActivity() == null)
                    return;
                
                // Registered once per view after login; onDestroyView removes these two listeners,
                // guarded by the same login state.
                core.currentUser.addOnActivityChangeListener(activityChangeListener);
                core.slotsManager.addJackpotListener(jackpotListener);
                loadView();
            }
        });
        
        return layout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the resolved type so onCreateView restores the same lobby after recreation.
        outState.putInt(GAME_TYPE, gameType);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Without the shared worker pool there is nothing to schedule on, so both polling and the
        // Appirater event are skipped.
        if (ATAApplication.WORKERS == null) {
            return;
        }
        
        Appirater.significantEvent(getActivity());
        // Guards against scheduling a second updater when resuming twice; the first refresh runs
        // immediately, then every second.
        if (pollFuture == null || pollFuture.isCancelled()) {
            pollFuture = ATAApplication.WORKERS.scheduleAtFixedRate(updater, 0, 1, TimeUnit.SECONDS);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (ATAApplication.WORKERS == null) {
            return;
        }
        
        if (pollFuture != null && !pollFuture.isCancelled()) {
            // cancel(true) may interrupt an update in progress; a cancelled future makes the next
            // onResume schedule a fresh one.
            pollFuture.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Detaches the level listener that loadView attached, so level changes are ignored while
        // stopped.
        core.currentUser.removeOnDataChangeListener(onLevelChangeListener);
    }
    
    /**
     * Builds the slot list from the tech tree, restores scroll position, wires taps to room
     * joining and registers the level listener; called from the post-login runnable.
     */
    public void loadView() {
        switch (gameType) {
            case 2:
                slotAdapter = new SlotMachineAdapter(getActivity(), new ArrayList<SlotRuleSet>());
                
                // Without a tech tree the list stays empty and an error dialog asks for a full
                // restart, but setup below still runs on the empty adapter.
                if (core.techTree != null) {
                    slotAdapter.addObjects(core.techTree.getSlotRuleSets());
                } else {
                    CrayfishMessageDialog dialog = new CrayfishMessageDialog(
                            getActivity(),
                            false,
                            null,
                            "An Error Occurred",
                            "The game hasn't been setup properly. Please close the app completely and re-open it.",
                            null,
                            null);

                    dialog.show();
                }
                slotAdapter.setupJackpotInfo();
                slotAdapter.setupTournamentTimes();
                
                selection.setAdapter(slotAdapter);
                
                /** Scroll to the first diamond machine, or else to the last machine played **/
                // find the current row the view is in
                DisplayMetrics metrics = new DisplayMetrics();
                // setToDefaults fills density from the device default, so the row offset is 25
                // scaled by it; with density 2.0 the chosen row sits 50 px below the list top.
                metrics.setToDefaults();
                // Stops at the first point-operated machine in adapter order; if none exists the
                // list stays at the top.
                if (scrollToDiamondMachines) {
                    for (int i = 0; i < slotAdapter.getCount(); i++) {
                        SlotRuleSet machine = slotAdapter.getItem(i);
                        if (machine.isPointOperated()) {
                            selection.setSelectionFromTop(i, (int)(25 * metrics.density));
                            break;
                        }
                    }
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    for (int i = 0; i < slotAdapter.getCount(); i++) {
                        SlotRuleSet slotRuleSet = slotAdapter.getItem(i);

                        // The stored id defaults to -1 when nothing was played; if no row matches,
                        // no scrolling happens.
                        if (prefs.getInt("last_machine", -1) == slotRuleSet.getId()) {
                            selection.setSelectionFromTop(i, (int)(25 * metrics.density));
                            break;
                        }
                    }
                }
                
                selection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                        // Reads from the list's own adapter, so the item matches what was tapped
                        // at that position.
                        SlotRuleSet slotRuleSet = (SlotRuleSet) selection.getAdapter().getItem(position);

                        if (slotRuleSet == null) {
                            return;
                        }
                        
                        // Inactive and coming-soon machines ignore taps silently.
                        if (!slotRuleSet.isActive() || slotRuleSet.isComingSoon()) {
                            return;
                        }

                        if (!GameChoice.unlocked(slotRuleSet)) {
                            // A non-null purchase price means the machine can be bought;
                            // otherwise it is locked until the required level is reached.
                            AchievementSet machineSet = core.techTree.getAchievementSet(slotRuleSet.getUnlockAchievementId());

                            if (machineSet.getPurchasePrice(slotRuleSet.getUnlockAchievementLevel()) != null) {
                                // Cancelling the purchase redraws the rows so each machine's lock
                                // state is shown afresh.
                                Dialog dialog = new PurchaseSlotMachineDialog(getActivity(), slotRuleSet, GameLobbyFragment.this);
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        slotAdapter.notifyDataSetChanged();
                                    }
                                });
                                dialog.show();
                            } else {
                                // The unlock level comes from the machine's achievement set at its
                                // unlock level, and is shown in the locked message.
                                int unlockLevel = machineSet.getUnlockSlotLevel(slotRuleSet.getUnlockAchievementLevel());

                                String message = new StringBuilder()
                                        .append("This slot machine is currently locked and will be unlocked when you reach level ")
                                        .append(unlockLevel)
                                        .append(".")
                                        .toString();

                                CrayfishMessageDialog dialog = new CrayfishMessageDialog(
                                        getActivity(),
                                        true,
                                        null,
                                        "SLOT MACHINE LOCKED",
                                        message,
                                        "OKAY",
                                        null);

                                dialog.show();
                            }
                        } else {
                            // Disabled to block repeated taps while the join request is in flight;
                            // every outcome of the join callback enables it again.
                            selection.setEnabled(false);

                            core.mediaManager.startEventOneShot("event:/Blackjack/Bet_Final");

                            // The loading indicator is passed in so the slots manager can show
                            // progress during the join.
                            core.slotsManager.joinRoom(getActivity(),
                                    slotRuleSet,
                                    null,
                                    loadingIndicator,
                                    getJoinSlotRoomCallback(slotRuleSet));
                        }
                    }
                });
                
                // Paired with the removal in onStop; added each time loadView runs.
                core.currentUser.addOnDataChangeListener(onLevelChangeListener);
                break;

            default:
                Toast.makeText(getActivity(), "Unsupported game type", Toast.LENGTH_SHORT).show();
                break;
        }

        // Hidden for every game type, including the unsupported case.
        loadingIndicator.setVisibility(View.GONE);
    }
    
    @Override
    public void onDestroyView() {
        // Listeners were only added after login, so they are removed only when a user is logged
        // in.
        if (core.isLoggedIn()) {
            core.currentUser.removeOnActivityChangeListener(activityChangeListener);
            core.slotsManager.removeJackpotListener(jackpotListener);
        }
        super.onDestroyView();
    }
    
    /**
     * Each outcome re-enables the list, also while the fragment is paused; success does so after
     * a delay.
     */
    SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {
        // Success re-enables the list after 2000 ms, so a quick double tap cannot start a second
        // join while the slots screen opens.
        return new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(SlotRoomView roomView) throws RemoteClient.FriendlyException {
                DebugLog.d(TAG, "Successfully joined slot room " + roomView.toString());
                // Re-enable the list after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selection.setEnabled(true);
                    }
                }, 2000);

                // Navigation happens only when resumed and hosted by MainActivity; otherwise the
                // room is joined but the screen stays in the lobby.
                if (isResumed() && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showSlots(roomView, ruleSet);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
                selection.setEnabled(true);
                // The toast is skipped when not resumed, but the list is re-enabled regardless.
                if (isResumed()) {
                    Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
                selection.setEnabled(true);
            }
        };
    }
}

/*
 * onCreate sets up the two panels, the notification swipe, the back-stack listener and the saved
 * mutes. On a fresh start it then adds the home screen and the menu, opens any pending wheel and
 * startup dialogs, and follows the launch intent's notification action. The public show methods
 * all go through showScreen or showModal, which differ in whether the screen underneath is hidden.
 * popFragmentAsBackPress, popToSlotMachine, endWheelGame and replaceMainFragmentAndClearTop unwind
 * the same back stack, using canonical class names as entry names. The shared CasinoApplication
 * supplies the media, store, slots, bundle, notice and metrics managers.
 */
package ata.crayfish.casino;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.crosspromo.CrossPromoFragment;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.BaseActivity;
import ata.crayfish.casino.adapters.IapAdapter;
import ata.crayfish.casino.adapters.LeaderboardPreviewAdapter;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.CommunityBonusModal;
import ata.crayfish.casino.dialogs.ItemRewardModal;
import ata.crayfish.casino.dialogs.LostBonusPayoutDialog;
import ata.crayfish.casino.dialogs.StorePromoDialog;
import ata.crayfish.casino.dialogs.UnlockMachineModal;
import ata.crayfish.casino.fragments.ChatFragment;
import ata.crayfish.casino.fragments.ConversationFragment;
import ata.crayfish.casino.fragments.FeedbackFragment;
import ata.crayfish.casino.fragments.FragmentShowingInterface;
import ata.crayfish.casino.fragments.FriendFragment;
import ata.crayfish.casino.fragments.GameLobbyFragment;
import ata.crayfish.casino.fragments.GroupFragment;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.fragments.GroupManagementFragment;
import ata.crayfish.casino.fragments.InboxFragment;
import ata.crayfish.casino.fragments.InviteGameFragment;
import ata.crayfish.casino.fragments.LeaderboardDetailsFragment;
import ata.crayfish.casino.fragments.LeaderboardPreviewFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.MenuFragment;
import ata.crayfish.casino.fragments.NewPrivateMessageFragment;
import ata.crayfish.casino.fragments.NotificationFragment;
import ata.crayfish.casino.fragments.ProfileFragment;
import ata.crayfish.casino.fragments.RewardInboxFragment;
import ata.crayfish.casino.fragments.SettingsFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.fragments.WallPostFragment;
import ata.crayfish.casino.fragments.WheelFragment;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.managers.CrayfishAndroidStoreManager;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.FacebookReferrer;
import ata.crayfish.casino.models.FeaturedProduct;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.LostBonusGamePayout;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.utility.FacebookUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.FacebookReferralDialog;
import ata.crayfish.casino.widgets.FacebookShareDialog;
import ata.crayfish.casino.widgets.FeaturedProductDialog;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.ServerBundle;
import ata.crayfish.models.UserAchievement;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the game's screens. The home screen (the lobby, or the game lobby when show_lobby is off)
 * sits in the main container; every other screen is added over it on the back stack under its
 * class's canonical name, and modals are added over the screen they belong to. The menu and the
 * notification view are panels above the main container.
 */
public class MainActivity extends BaseActivity implements AndroidFragmentApplication.Callbacks {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Transition for replaceMainFragmentAndClearTop that fades the new screen in. Any other value
     * shows it at once.
     */
    public static final int TRANSITION_FADE = 203;

    /**
     * A fragment on top of the main container that handles the back press itself.
     */
    public interface BackPressable {
        /**
         * Returns true when the press was handled; otherwise the screen is popped.
         */
        public boolean onBackPressed();
    }

    /**
     * True while a slot machine runs (SlotsFragment sets it between onStart and onStop). The menu
     * then leaves the current screen in place when it opens another.
     */
    public boolean interruptible = false;

    /**
     * Set in onCreate from CasinoApplication.sharedApplication; almost every method reads its
     * managers and session state.
     */
    private CasinoApplication core;
    /**
     * Created on a fresh start, or found again in the menu container after a recreation;
     * openMenuView and closeMenuView tell it when it shows.
     */
    private MenuFragment menuFragment;
    /**
     * The two containers' visibility is the only record of whether a panel is open;
     * popFragmentAsBackPress and the close methods read it.
     */
    private View menuContainer;
    private View notificationContainer;
    /**
     * Fed every touch in dispatchTouchEvent while notificationSwipeEnabled is true.
     */
    private GestureDetector notificationSwipeDetector;
    private boolean notificationSwipeEnabled = true;
    private boolean backButtonEnabled = true;
    /**
     * The music event started last, so changeMusic can stop it; null until the first call.
     */
    private String currentMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        core = CasinoApplication.sharedApplication;

        // Both panels start closed.
        menuContainer = findViewById(R.id.fl_menu_container);
        menuContainer.setVisibility(View.GONE);
        notificationContainer = findViewById(R.id.fl_notification_container);
        notificationContainer.setVisibility(View.GONE);

        // A downward fling that starts in the top tenth of the window opens the notification view.
        notificationSwipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // The limit uses the decor view's height, so on a 1920 px tall window the fling
                // must start above y 192. It must also be faster downward than sideways. start may
                // be null, so it is checked first.
                if (start != null && start.getY() < getWindow().getDecorView().getHeight() / 10f
                        && velocityY > Math.abs(velocityX)) {
                    openNotificationView();
                    return true;
                }
                return false;
            }
        });

        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only fragments of the main container that no screen hides count as shown, so
                // covered screens stop their polls and listeners until they are on top again.
                for (Fragment fragment : fm.getFragments()) {
                    // The container check leaves out the panels' fragments; the menu is told
                    // through openMenuView and closeMenuView instead.
                    if (fragment instanceof FragmentShowingInterface && fragment.getId() == R.id.fl_main_container) {
                        // A modal does not hide the screen under it, so both count as shown at
                        // once.
                        if (!fragment.isHidden()) {
                            ((FragmentShowingInterface) fragment).setShown();
                        } else {
                            ((FragmentShowingInterface) fragment).setHidden();
                        }
                    }
                }
            }
        });

        // The mutes saved in the settings hold from the start.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A mute becomes a fader level of 0 and no mute the full level 1, set separately for music
        // and effects from SettingsFragment's preference keys.
        core.mediaManager.setVcaFaderLevel(SettingsFragment.VCA_MUSIC, prefs.getBoolean(SettingsFragment.MUSIC_MUTE, false) ? 0.0f : 1.0f);
        core.mediaManager.setVcaFaderLevel(SettingsFragment.VCA_SFX, prefs.getBoolean(SettingsFragment.SFX_MUTE, false) ? 0.0f : 1.0f);
        // currentMusic is still null here, so nothing is stopped and fadeOut has no effect.
        changeMusic(getString(R.string.game_music), true);

        // After a recreation the fragment manager brings the screens back by itself.
        if (savedInstanceState != null) {
            // The restored menu is found again rather than recreated, so it keeps getting setShown
            // and setHidden. The wheel, the startup dialogs and the intent's action are not
            // repeated after a recreation.
            menuFragment = (MenuFragment) fm.findFragmentById(R.id.fl_menu_container);
            return;
        }

        menuFragment = new MenuFragment();
        // show_lobby is a resource boolean; without it the home screen is the game lobby of game
        // type 2, not scrolled to the diamond machines.
        Fragment home = getResources().getBoolean(R.bool.show_lobby) ? new LobbyFragment() : newGameLobby(2, false);
        // The home screen is added without a back-stack entry, so no pop removes it. Once
        // everything above it is gone, back finishes the activity.
        fm.beginTransaction()
                .add(R.id.fl_main_container, home)
                .add(R.id.fl_menu_container, menuFragment)
                .commit();

        // A pending daily bonus opens the wheel over the home screen.
        if (core.bonusGame != null) {
            try {
                // The wheel goes on the back stack above the home screen; endWheelGame later pops
                // it by name.
                showScreen(new WheelFragment());
            } catch (WheelFragment.WheelGameUpdateException e) {
                // When the wheel cannot be built, start-up goes on without it and core.bonusGame
                // stays set.
                DebugLog.e(TAG, "Cannot show the daily bonus: " + e.toString());
            }
        }

        showStartupDialogs();

        // Notification taps: 1 opens a profile (the user's own without profile_user_id), 2 the
        // rewards inbox, 3 the invite tab of the friends screen after a Facebook link, and 4 the
        // conversation with user_id.
        switch (getIntent().getIntExtra("action", 0)) {
            case 1:
                showUserProfile(getIntent().getIntExtra("profile_user_id", core.currentUser.userId));
                break;
            case 2:
                showRewardsInbox();
                break;
            case 3:
                showScreen(new FriendFragment(FriendFragment.INVITE));
                break;
            case 4:
                // A missing user_id gives 0, which still opens a conversation screen.
                showConversation(getIntent().getIntExtra("user_id", 0));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mixer runs only while the activity is in the foreground; onPause suspends it before
        // calling the superclass.
        core.mediaManager.resumeMixer();
    }

    @Override
    protected void onPause() {
        core.mediaManager.suspendMixer();
        super.onPause();
    }

    /** Facebook's login and request dialogs answer through FacebookUtils' callback manager. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookUtils.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector only watches. The event always goes on to the views, so a swipe also
        // reaches whatever is under the finger.
        if (notificationSwipeEnabled) {
            notificationSwipeDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Ignored while the back button is disabled. At the home screen, with nothing to close or pop,
     * the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (!backButtonEnabled) {
            return;
        }
        // popFragmentAsBackPress returns false only with no panel open, no BackPressable taking
        // the press and an empty back stack, that is, at the home screen.
        if (!popFragmentAsBackPress()) {
            // The superclass then finishes the activity.
            super.onBackPressed();
        }
    }

    /**
     * Gdx.app.exit() from a game fragment closes that screen.
     */
    @Override
    public void exit() {
        // Unlike onBackPressed, this ignores backButtonEnabled and never finishes the activity.
        popFragmentAsBackPress();
    }

    /**
     * The featured product and the referrer LoginActivity and OnboardingActivity pass on as JSON,
     * the login's store promo, and the payout of a bonus game lost in an earlier session.
     */
    private void showStartupDialogs() {
        try {
            // The extra holds the product as JSON text, which Model.create turns into a
            // FeaturedProduct.
            if (getIntent().hasExtra("featured_product")) {
                final FeaturedProduct product = Model.create(FeaturedProduct.class,
                        new JSONObject(getIntent().getStringExtra("featured_product")));
                new FeaturedProductDialog(this, new FeaturedProductDialog.FeaturedProductDialogListener() {
                    @Override
                    public void onButtonClicked(boolean dismissable) {
                        // A purchase from the dialog reports through the shared purchaseCallback
                        // toasts.
                        core.androidStoreManager.purchase(MainActivity.this, product, purchaseCallback);
                    }

                    @Override
                    public void onCancel(boolean canceledOnTouchOutside) {
                    }
                }, product.productBalance, product.productPoints, product.salePercent, product.localizedPrice).show();
            }
            // The dialog shows the referral rewards, which come with the login.
            if (getIntent().hasExtra("referred_by") && core.referral != null) {
                FacebookReferrer referrer = Model.create(FacebookReferrer.class,
                        new JSONObject(getIntent().getStringExtra("referred_by")));
                // Only the referrer's id and name are passed; the dialog's other arguments are
                // null.
                new FacebookReferralDialog(this, null, referrer.referrerUserId, referrer.referrerUsername, null).show();
            }
            // The login's store promo pops up when it says so.
            final CrayfishProduct promo = core.androidStoreManager.getCachedPromoProduct();
            if (promo != null && promo.showPopup) {
                new StorePromoDialog(this, new StorePromoDialog.StorePromoDialogListener() {
                    @Override
                    public void onButtonClicked(View v) {
                        core.androidStoreManager.purchase(MainActivity.this, promo, purchaseCallback);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, promo, promo.localizedPrice).show();
            }
            // A bonus game SlotsFragment cached and flagged, never verified (the app closed during
            // it), opens again on its machine while its restore attempt is left (no pick made),
            // else is paid out by the server.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The cache file name and both preference keys are the ones SlotsFragment uses for its
            // cached bonus game.
            File lostBonus = new File(getCacheDir(), "bonus_game_v2");
            if (prefs.getBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", false)
                    && lostBonus.exists()) {
                Scanner in = new Scanner(lostBonus, "UTF-8");
                // The \\A delimiter (start of input) makes next() return the whole file as one
                // token.
                JSONObject cached = new JSONObject(in.useDelimiter("\\A").next());
                BonusGameData bonus = CrayfishUtility.decode(cached.getString("bonus_game"), BonusGameData.class);
                in.close();
                // A decoded game with restore attempts left reopens on its machine. With none
                // left, and 0 is the default when the key is missing, the game is paid out
                // instead. A null decode does neither.
                if (bonus != null && prefs.getInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0) > 0) {
                    restoreBonusGame(cached.getInt("slot_machine_id"), bonus);
                } else if (bonus != null) {
                    // The server pays out by the bonus game's id, and the dialog shows the
                    // payout's winAmount.
                    core.slotsManager.payoutLostBonus(bonus.id, new RemoteClient.Callback<LostBonusGamePayout>() {
                        @Override
                        public void onSuccess(LostBonusGamePayout payout) throws RemoteClient.FriendlyException {
                            new LostBonusPayoutDialog(MainActivity.this, "You left a bonus game unfinished. Here are its winnings!", payout.winAmount).show();
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            DebugLog.e(TAG, "Cannot pay out the lost bonus game: " + failure.friendlyMessage);
                        }
                    });
                }
            }
        } catch (JSONException | ModelException | IOException e) {
            // One catch covers the whole method, so a JSON, model or file error skips every dialog
            // after it, leaving only a log line.
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        }
    }

    /**
     * Shared by every purchase started here: the featured product, the store promo, and the store
     * dialog's products and bundles.
     */
    private final RemoteClient.Callback<PurchaseResult> purchaseCallback = new RemoteClient.Callback<PurchaseResult>() {
        @Override
        public void onSuccess(PurchaseResult result) throws RemoteClient.FriendlyException {
            // A null result means nothing was bought.
            if (result != null) {
                Toast.makeText(MainActivity.this, "Purchase Completed", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            // Failures show the server's friendly message as it is.
            Toast.makeText(MainActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
    };

    /****Navigation****/

    /**
     * Closes the panels and adds the screen over the current one, which is hidden until the new
     * screen is popped.
     */
    private void showScreen(Fragment fragment) {
        // Panels close first, so the new screen never opens under an open menu or notification
        // view.
        closeMenuView();
        closeNotificationView();
        // Pops a caller has just asked for run first, so the screen hidden here is the one left
        // on top.
        fm.executePendingTransactions();
        FragmentTransaction ft = fm.beginTransaction();
        // The screen on top is hidden rather than removed, so it keeps its state and comes back as
        // it was when the new screen is popped.
        Fragment current = fm.findFragmentById(R.id.fl_main_container);
        if (current != null) {
            ft.hide(current);
        }
        // The entry is named by the class's canonical name, which popToSlotMachine and
        // endWheelGame look up. Two screens of one class share that name.
        ft.add(R.id.fl_main_container, fragment)
                .addToBackStack(fragment.getClass().getCanonicalName())
                .commit();
    }

    /**
     * Adds the modal over the current screen, which stays visible and running underneath. The
     * modal pops itself when it closes.
     */
    private void showModal(Fragment modal) {
        // Nothing is hidden here, so the screen underneath keeps drawing and keeps its shown
        // state.
        fm.beginTransaction()
                .add(R.id.fl_main_container, modal)
                .addToBackStack(modal.getClass().getCanonicalName())
                .commit();
    }

    /**
     * Does what the back button does short of finishing: closes the menu or the notification
     * view, else lets a BackPressable top fragment handle it, else pops the top screen. Returns
     * false when there was nothing to do.
     */
    public boolean popFragmentAsBackPress() {
        // The order decides what one press closes. openMenuView leaves the notification view open,
        // so both panels can be open at once; the menu then closes first.
        if (menuContainer.getVisibility() == View.VISIBLE) {
            closeMenuView();
            return true;
        }
        if (notificationContainer.getVisibility() == View.VISIBLE) {
            closeNotificationView();
            return true;
        }
        Fragment top = fm.findFragmentById(R.id.fl_main_container);
        // A BackPressable that returns false still has its screen popped by the next step.
        if (top instanceof BackPressable && ((BackPressable) top).onBackPressed()) {
            return true;
        }
        // Modals count here too, since showModal also puts them on the back stack.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Pops every screen above the slot machine on the back stack.
     */
    public void popToSlotMachine() {
        // Flag 0 keeps the slot machine itself and pops only what lies above its newest entry.
        fm.popBackStack(SlotsFragment.class.getCanonicalName(), 0);
    }

    /**
     * Pops every screen back to the home screen, then puts the fragment in its place.
     */
    public void replaceMainFragmentAndClearTop(Fragment fragment, int transition) {
        closeMenuView();
        closeNotificationView();
        // A null name with the inclusive flag pops every entry, back to the home screen, which has
        // none.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fm.beginTransaction();
        // Any other transition value, 0 for example, shows the fragment with no animation.
        if (transition == TRANSITION_FADE) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        // replace also removes the home screen, but the transaction has a back-stack entry, so a
        // later back press pops it and brings the home screen back.
        ft.replace(R.id.fl_main_container, fragment)
                .addToBackStack(fragment.getClass().getCanonicalName())
                .commit();
    }

    public void openMenuView() {
        // The menu is told it shows here, since the back-stack listener only reports
        // main-container fragments.
        menuContainer.setVisibility(View.VISIBLE);
        menuFragment.setShown();
    }

    public void closeMenuView() {
        // Checking visibility first keeps setHidden from being called on a menu that is already
        // closed; showScreen and others call this every time.
        if (menuContainer.getVisibility() == View.VISIBLE) {
            menuContainer.setVisibility(View.GONE);
            menuFragment.setHidden();
        }
    }

    /**
     * A new NotificationFragment each time, since opening the view marks the notices read.
     */
    public void openNotificationView() {
        closeMenuView();
        // Replacing means a second open never stacks two notification fragments. The transaction
        // has no back-stack entry, so back closes the panel through popFragmentAsBackPress.
        fm.beginTransaction().replace(R.id.fl_notification_container, new NotificationFragment()).commit();
        notificationContainer.setVisibility(View.VISIBLE);
    }

    private void closeNotificationView() {
        if (notificationContainer.getVisibility() == View.VISIBLE) {
            notificationContainer.setVisibility(View.GONE);
            // The fragment is removed, not only hidden, so the next open starts a fresh one.
            Fragment notifications = fm.findFragmentById(R.id.fl_notification_container);
            if (notifications != null) {
                fm.beginTransaction().remove(notifications).commit();
            }
        }
    }

    /**
     * Off while text is typed, so a swipe cannot open the notification view over it.
     */
    public void enableNotificationSwipe(boolean enabled) {
        notificationSwipeEnabled = enabled;
    }

    /**
     * Off while a bonus game runs; the back button then does nothing.
     */
    public void enableBackButton(boolean enabled) {
        backButtonEnabled = enabled;
    }

    public void keepScreenOn() {
        // runOnUiThread lets callers on any thread change the window flag; the call returns before
        // the flag is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void stopKeepingScreenOn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Stops the music playing now and starts the given music event. With fadeOut the old music
     * fades out, otherwise it stops at once.
     */
    public void changeMusic(String music, boolean fadeOut) {
        // Only the one tracked event is stopped. Changing to the music already playing still stops
        // it and starts it again.
        if (currentMusic != null) {
            core.mediaManager.stopEventInstance(currentMusic, MediaManager.DEFAULT_EVENT_INSTANCE_IDENTIFIER,
                    fadeOut ? MediaManager.StopMode.ALLOW_FADEOUT : MediaManager.StopMode.IMMEDIATE);
        }
        currentMusic = music;
        // The event starts with an empty parameter array and a null last argument.
        core.mediaManager.startEventInstance(music, MediaManager.DEFAULT_EVENT_INSTANCE_IDENTIFIER, new float[0], null);
    }

    /**
     * stopMode uses MediaManager.StopMode's values: 0 fades the old music out, 1 stops it at once.
     */
    public void changeMusic(String music, int stopMode) {
        // Any value other than 0 stops the old music at once, not only 1.
        changeMusic(music, stopMode == 0);
    }

    /**
     * Stores the newest notice id as seen, which NoticeManager reads back at the next start.
     */
    public void saveLastSeenId() {
        // When no newest id is known, the last seen id is written back, leaving the stored value
        // as it was.
        Integer lastId = core.noticeManager.getNoticesLastId();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("notification_last_viewed_id", lastId != null ? lastId : core.noticeManager.getNoticesLastSeenId())
                .apply();
    }

    public void setMenuSlotMachine(SlotRuleSet slotMachine) {
        menuFragment.setSlotMachine(slotMachine);
    }

    /****Games****/

    private GameLobbyFragment newGameLobby(int gameType, boolean scrollToDiamondMachines) {
        // Both values go in the fragment's arguments bundle, so they survive its recreation.
        Bundle args = new Bundle();
        args.putInt(GameLobbyFragment.GAME_TYPE, gameType);
        args.putBoolean(GameLobbyFragment.SCROLL_TO_DIAMOND_MACHINES, scrollToDiamondMachines);
        GameLobbyFragment gameLobby = new GameLobbyFragment();
        gameLobby.setArguments(args);
        return gameLobby;
    }

    public void showGameLobby(int gameType) {
        showScreen(newGameLobby(gameType, false));
    }

    public void showDiamondMachines() {
        // Game type 2 again, this time scrolled to the diamond machines.
        showScreen(newGameLobby(2, true));
    }

    public void showSlots(SlotRoomView slotRoom, SlotRuleSet slotRuleSet) {
        showScreen(new SlotsFragment(slotRoom, slotRuleSet));
    }

    /**
     * Joins the machine of a bonus game left before its first pick and opens it with the game,
     * which starts when the room loads.
     */
    private void restoreBonusGame(int slotMachineId, final BonusGameData bonus) {
        // A machine id the tech tree does not know ends the restore silently, and the cached file
        // and flags stay as they are.
        final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(slotMachineId);
        if (ruleSet == null) {
            return;
        }
        core.slotsManager.joinRoom(this, ruleSet, null, null, new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(SlotRoomView slotRoom) throws RemoteClient.FriendlyException {
                // prepareBonusGame runs before the fragment is shown, so the game is ready when
                // the room loads.
                SlotsFragment slots = new SlotsFragment(slotRoom, ruleSet);
                slots.prepareBonusGame(bonus);
                showScreen(slots);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                DebugLog.e(TAG, "Cannot restore the bonus game: " + failure.friendlyMessage);
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Joins the slot room of the activity, for example a friend's, and opens it. Other games are
     * not played here.
     */
    public void joinGame(GameActivity gameActivity) {
        // Activities of any other type return without a message.
        if (gameActivity.activityType != GameChoice.SLOT_MACHINE) {
            return;
        }
        // activitySubType is looked up as the slot machine id, and activityId is passed on to
        // joinRoom.
        final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(gameActivity.activitySubType);
        if (ruleSet == null) {
            return;
        }
        core.slotsManager.joinRoom(this, ruleSet, gameActivity.activityId, null, new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(SlotRoomView slotRoom) throws RemoteClient.FriendlyException {
                showSlots(slotRoom, ruleSet);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // A failed join shows the server's message briefly and opens nothing.
                Toast.makeText(MainActivity.this, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Shows the machine's pay table description.
     */
    public void showSlotsHelp(int slotMachineId) {
        final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(slotMachineId);
        if (ruleSet == null) {
            return;
        }
        // The rule set is looked up on the calling thread; only the dialog is built and shown on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CrayfishMessageDialog(MainActivity.this, ruleSet.title, ruleSet.payTableDescription, "Okay").show();
            }
        });
    }

    public void showInGameInvite() {
        showScreen(new InviteGameFragment());
    }

    public void endWheelGame() {
        // Clearing bonusGame means the next fresh onCreate does not open the wheel again.
        core.bonusGame = null;
        // Inclusive pops the wheel's entry and everything above it. The game music then replaces
        // whatever is playing, with a fade.
        fm.popBackStack(WheelFragment.class.getCanonicalName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        changeMusic(getString(R.string.game_music), true);
    }

    public void showBonusWinModal(String startText, long balance, long replayCost, String endText,
                                  String gameBet, long gameScore, long gameMultiplier, String gameRound,
                                  String endModalSound, BonusWinDialog.ReplayBonusListener listener,
                                  ModalListener modalListener) {
        // The modal helpers only build the fragment and add it through showModal; their listeners
        // hear how the modal ends.
        showModal(new BonusWinDialog(startText, balance, replayCost, endText, gameBet, gameScore,
                gameMultiplier, gameRound, endModalSound, listener, modalListener));
    }

    public void showCommunityBonusModal(long winnings, FacebookShareDialog.FacebookShareDialogListener listener,
                                        ShareReward shareReward, boolean loggedIn, ModalListener modalListener) {
        showModal(new CommunityBonusModal(winnings, listener, shareReward, loggedIn, modalListener));
    }

    public void showItemRewardModal(int numCollected, long winAmount, String itemName, String imageName,
                                    int slotMachineId, ModalListener modalListener) {
        showModal(new ItemRewardModal(numCollected, winAmount, itemName, imageName, slotMachineId, modalListener));
    }

    public void showUnlockMachineModal(UserAchievement userAchievement, ModalListener modalListener) {
        showModal(new UnlockMachineModal(userAchievement, modalListener));
    }

    /****Store****/

    /**
     * Pings the metrics event and lists the promo, the products of the given product set and the
     * store's bundles in a dialog. The default set follows a running sale, as
     * CrayfishAndroidStoreManager does.
     */
    public void showIAPStore(String metricsEvent, int productSet) {
        // The metrics ping happens before anything loads, so an open is counted even when loading
        // fails.
        core.metricsManager.pingEvent(metricsEvent);
        closeMenuView();

        // The adapter shares this list, so filling it and calling updateWithGroups shows the
        // bundles in the dialog that is already open.
        final List<ServerBundle> bundles = new ArrayList<ServerBundle>();
        final IapAdapter adapter = new IapAdapter(this, bundles, new ArrayList<CrayfishProduct>(),
                core.androidStoreManager.getCachedPromoProduct(), new IapAdapter.IapDelegate() {
            @Override
            public void bundleClicked(ServerBundle bundle) {
                core.bundleManager.buyBundle(bundle, purchaseCallback);
            }

            @Override
            public void productClicked(CrayfishProduct product) {
                core.androidStoreManager.purchase(MainActivity.this, product, purchaseCallback);
            }
        });
        // The dialog is an untitled one holding a plain ListView. It shows at once, empty until
        // the products arrive.
        ListView storeList = new ListView(this);
        storeList.setAdapter(adapter);
        Dialog store = new Dialog(this);
        store.requestWindowFeature(Window.FEATURE_NO_TITLE);
        store.setContentView(storeList);
        store.show();

        // The store's bundles are fetched after the products, since setResults empties them.
        final RemoteClient.Callback<List<ServerBundle>> bundlesCallback = new RemoteClient.Callback<List<ServerBundle>>() {
            @Override
            public void onSuccess(List<ServerBundle> result) throws RemoteClient.FriendlyException {
                bundles.addAll(result);
                adapter.updateWithGroups();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                Toast.makeText(MainActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        };
        RemoteClient.Callback<List<CrayfishProduct>> productsCallback = new RemoteClient.Callback<List<CrayfishProduct>>() {
            @Override
            public void onSuccess(List<CrayfishProduct> products) throws RemoteClient.FriendlyException {
                adapter.setResults(products);
                core.bundleManager.getBundles(ServerBundle.BUNDLE_TYPE_STORE, bundlesCallback);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Bundles are still fetched when the products fail, so the store can show bundles
                // alone.
                Toast.makeText(MainActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                core.bundleManager.getBundles(ServerBundle.BUNDLE_TYPE_STORE, bundlesCallback);
            }
        };
        // DEFAULT_PRODUCTS picks the overload without a set, which follows a running sale; any
        // other value asks for that exact set.
        if (productSet == CrayfishAndroidStoreManager.DEFAULT_PRODUCTS) {
            core.androidStoreManager.getProducts(productsCallback);
        } else {
            core.androidStoreManager.getProducts(productSet, productsCallback);
        }
    }

    /****Social****/

    public void showUserProfile(int userId) {
        showScreen(new ProfileFragment(userId));
    }

    public void showAchievement() {
        // Opens the current user's own profile on its achievements tab.
        showScreen(new ProfileFragment(core.currentUser.userId, ProfileFragment.ProfileViewTab.ACHIEVEMENTS));
    }

    /**
     * listener hears of the new comment; null when the wall is not on screen.
     */
    public void showWallPostInput(int profileUserId, String profileUsername, WallPostFragment.WallPostListener listener) {
        showScreen(new WallPostFragment(profileUserId, profileUsername, listener));
    }

    public void showFriendsList() {
        showScreen(new FriendFragment());
    }

    public void showInbox() {
        showScreen(new InboxFragment());
    }

    public void showNewPrivateMessageView() {
        showScreen(new NewPrivateMessageFragment());
    }

    public void showConversation(int userId) {
        Bundle args = new Bundle();
        // The user id travels in the arguments bundle under ConversationFragment's key, so it
        // survives recreation.
        args.putInt(ConversationFragment.KEY_USER_ID, userId);
        ConversationFragment conversation = new ConversationFragment();
        conversation.setArguments(args);
        showScreen(conversation);
    }

    /**
     * Chat opens over the current screen, which keeps running underneath; its close button pops
     * it.
     */
    public void showChatActivity() {
        // Only the menu closes here; unlike showScreen, the notification view is left as it is.
        closeMenuView();
        showModal(new ChatFragment());
    }

    public void showLeaderboardPreviews() {
        showScreen(new LeaderboardPreviewFragment());
    }

    public void showLeaderboardPreviews(int scopeType, String leaderboardCategory, LeaderboardPreviewAdapter adapter) {
        showScreen(new LeaderboardPreviewFragment(scopeType, leaderboardCategory, adapter));
    }

    public void showLeaderboardDetails(String title, Leaderboard leaderboard) {
        // setLeaderboard returns the fragment, so it goes straight into showScreen.
        showScreen(new LeaderboardDetailsFragment().setLeaderboard(title, leaderboard));
    }

    public void showRewardsInbox() {
        Bundle args = new Bundle();
        // The rewards inbox always opens on its FRIENDS tab.
        args.putInt(RewardInboxFragment.KEY_SHOWING_TAB, RewardInboxFragment.FRIENDS);
        RewardInboxFragment rewardInbox = new RewardInboxFragment();
        rewardInbox.setArguments(args);
        showScreen(rewardInbox);
    }

    public void showGroupLobby() {
        showScreen(new GroupLobbyFragment());
    }

    public void showGroup(int groupId, boolean fromGroupLobby) {
        Bundle args = new Bundle();
        args.putInt(GroupFragment.GROUP_ID_KEY, groupId);
        // The group id and fromGroupLobby both go in the arguments bundle under GroupFragment's
        // keys.
        args.putBoolean(GroupFragment.FROM_LOBBY_KEY, fromGroupLobby);
        GroupFragment group = new GroupFragment();
        group.setArguments(args);
        showScreen(group);
    }

    public void showGroupManagement(GroupInfo groupInfo) {
        try {
            Bundle args = new Bundle();
            // GroupInfo is passed as JSON text. If it cannot be converted, nothing opens and only
            // a log line records it.
            args.putString(GroupManagementFragment.GROUP_KEY, groupInfo.convertToJSON().toString());
            GroupManagementFragment groupManagement = new GroupManagementFragment();
            groupManagement.setArguments(args);
            showScreen(groupManagement);
        } catch (ModelException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        }
    }

    /****Settings****/

    public void showSettings() {
        showScreen(new SettingsFragment());
    }

    public void showFeedback() {
        // FeedbackFragment and CrossPromoFragment come from their own instance methods rather than
        // constructors.
        showScreen(FeedbackFragment.instance());
    }

    public void showCrossPromo() {
        showScreen(CrossPromoFragment.instance());
    }
}

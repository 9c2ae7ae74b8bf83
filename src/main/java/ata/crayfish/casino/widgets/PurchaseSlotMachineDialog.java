/*
 * Shows a dialog that offers to unlock a locked slot machine with diamonds, then buys it and opens
 * it. The constructor reads the unlock VIP level and the price from the achievement set named by
 * the machine's rule set, and onCreate puts them on screen and wires the buy and exit buttons. A
 * buy first checks the required version and then the user's points, and only then sends the
 * purchase through slotsManager. On success, purchaseCallback merges the returned achievements
 * into the user and joins the room, and the join callback closes the dialog and opens the slot
 * screen. The fragment supplies the activity and the resumed state that several steps check.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.PurchaseMachinePacket;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

public class PurchaseSlotMachineDialog extends Dialog {
    public static final String TAG = PurchaseSlotMachineDialog.class.getCanonicalName();

    /**
     * Both references are read once when the dialog is built; currentUser is the object whose
     * balance onBuyNow checks and whose achievements purchaseCallback updates.
     */
    private CasinoApplication core = CasinoApplication.sharedApplication;
    private LoginUser currentUser = core.currentUser;

    private SlotRuleSet slotRuleSet;
    private int unlock_level;
    private int purchase_price;
    private Fragment fragment;

    private ProgressBar loadingIndicator;
    private Context context;

    public PurchaseSlotMachineDialog(Context context, SlotRuleSet slotRuleSet, Fragment fragment) {
        super(context, R.style.AppTheme_ProfileModal);
        this.fragment = fragment;
        this.slotRuleSet = slotRuleSet;
        this.context = context;

        // The level and the price come from the same achievement set, each indexed by the rule
        // set's unlock achievement level, and are computed once so the title, the price label and
        // the buy click all use the same numbers.
        AchievementSet achSet = core.techTree.getAchievementSet(slotRuleSet.getUnlockAchievementId());
        unlock_level = achSet.getUnlockSlotLevel(slotRuleSet.getUnlockAchievementLevel());
        purchase_price = achSet.getPurchasePrice(slotRuleSet.getUnlockAchievementLevel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_purchase_slot_machine);

        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        // The spinner stays hidden until a purchase request actually starts in onBuyNow.
        loadingIndicator.setVisibility(View.GONE);

        findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the price fixed in the constructor, not a value read back from the screen.
                onBuyNow(purchase_price);
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(String.format("UNLOCKED AT\nVIP LEVEL %d", unlock_level));

        ((TextView) findViewById(R.id.ll_purchase_message)).setText("THIS MACHINE CAN BE UNLOCKED\nNOW WITH DIAMONDS");
        ((TextView) findViewById(R.id.tv_diamond_value)).setText(Utility.formatDecimal(purchase_price, false));
        // Shows the diamond icon beside the formatted price.
        findViewById(R.id.iv_icon_diamonds).setVisibility(View.VISIBLE);

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // A tap outside the dialog cancels it, the same as the exit button.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Has three outcomes: the update prompt when the machine's required version is above the fixed
     * threshold, the purchase when the points cover the price, and the out-of-chips dialog
     * otherwise. For example, 500 points against a price of 800 takes the last branch, which
     * passes 800 to the out-of-chips dialog.
     */
    public void onBuyNow(int purchasePrice) {

        // Machines that need a newer app build ask the user to update instead
        if (slotRuleSet.getRequiredAndroidVersion() > 253) {
            // The message dialog is built on the fragment's activity, while the update listener is
            // taken from this dialog's owner activity.
            new CrayfishMessageDialog(fragment.getActivity(), true, ViewUtils.getUpdateAppListener(getOwnerActivity()),
                    "Update Needed!", "This machine will be available soon! Check the Play Store for an update!",
                    "Okay", "View").show();
            cancel();
            return;
        }

        if (currentUser.bankAccount.points >= purchasePrice) {
            loadingIndicator.setVisibility(View.VISIBLE);
            // The dialog stays open with the spinner showing while the purchase runs; the machine
            // download below starts at once, without waiting for the purchase result.
            core.slotsManager.purchaseSlotMachine(slotRuleSet.getId(), purchaseCallback);

            // Get the goods ready
            core.assetManager.downloadMachine(slotRuleSet, null);

        } else {
            cancel();
            // The purchase dialog is cancelled before the out-of-chips dialog opens, so the two
            // are never shown together.
            ViewUtils.showOutOfChipsDialog(fragment, core, null, 0L, (long) purchasePrice);
        }
    }


    /**
     * Handles the purchase reply; it runs only after onBuyNow has passed both of its checks.
     */
    RemoteClient.Callback<PurchaseMachinePacket> purchaseCallback  = new RemoteClient.Callback<PurchaseMachinePacket>() {
        @Override
        public void onSuccess(PurchaseMachinePacket result) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully purchased slot machine " + result.toString());
            // Stores each returned achievement under its id in the user's achievements, so code
            // that reads them later sees the unlock.
            for(UserAchievement ach : result.userAchievements) {
                currentUser.userAchievements.put(ach.id, ach);
            }


            // The room is joined only after a successful purchase; the spinner is handed on so it
            // keeps showing during the join.
            core.slotsManager.joinRoom(fragment.getActivity(), slotRuleSet, null, loadingIndicator, getJoinSlotRoomCallback(slotRuleSet));
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            // On a failed purchase, the spinner is hidden, the server's friendly message is shown
            // and the dialog closes.
            loadingIndicator.setVisibility(View.GONE);
            Log.d(TAG, "Failed to purchase " + failure.reason);
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            cancel();
        }
    };

    /**
     *  Get the joinSlotRoom callback specific to the slots you want to join
     *
     * */

    SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {

        // Each outcome of the join closes this dialog, whether it succeeds, fails or is cancelled.
        SlotsManager.SlotsCallback callback = new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(final SlotRoomView result) throws RemoteClient.FriendlyException {
                DebugLog.d(TAG, "Successfully joined slot room " + result.toString());

                // The dialog is closed before the slot screen opens.
                PurchaseSlotMachineDialog.this.cancel();

                // The Handler posts to the looper of the thread that runs this callback; after
                // 2000 ms it hides the spinner, but only if the fragment is still resumed at that
                // time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.isResumed()) {
                            loadingIndicator.setVisibility(View.GONE);
                        }
                    }
                }, 2000);

                // The joined room is opened only when the fragment is resumed and its host is a
                // MainActivity; otherwise the result is dropped after the dialog closes.
                if (fragment.isResumed() && fragment.getActivity() instanceof MainActivity) {
                    ((MainActivity) fragment.getActivity()).showSlots(result, ruleSet);
                }
            }


            @Override
            public void onFailure(final RemoteClient.Failure failure) {
                DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
                PurchaseSlotMachineDialog.this.cancel();

                // The spinner is hidden and the error shown only while the fragment is resumed.
                if (fragment.isResumed()) {
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(fragment.getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
                PurchaseSlotMachineDialog.this.cancel();
            }
        };
        return callback;
    }
}

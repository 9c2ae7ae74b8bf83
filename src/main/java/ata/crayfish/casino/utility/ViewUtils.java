/*
 * Shows and hides pieces of UI: a fade-out for popups, a store-opening listener for update
 * notices, a choice between web and text notice dialogs, and the out-of-chips dialog chain. The
 * out-of-chips listener is passed to each follow-up dialog, so cancelling one offer leads through
 * its callbacks to the next: purchase, then diamonds, then free chips. Its other callbacks hand
 * purchases, freebie collection and navigation to the managers on the application and to
 * MainActivity.
 */
package ata.crayfish.casino.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.CrayfishWebDialog;
import ata.crayfish.casino.dialogs.OutOfChipsDiamondDialog;
import ata.crayfish.casino.dialogs.OutOfChipsQuickPurchaseDialog;
import ata.crayfish.casino.dialogs.OutOfChipsRegenDialog;
import ata.crayfish.casino.listeners.OutOfChipsDialogListener;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.widgets.CrayfishStartupNoticeDialog;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.CrayfishProduct;

import itembox.crayfish.x.R;

public class ViewUtils {

    private static final String TAG = ViewUtils.class.getCanonicalName();

    public static boolean fadeOutPopup(final RelativeLayout layout) {
        // Returns false for an already hidden layout so callers know no fade was started.
        if (layout.getVisibility() == View.GONE) {
            return false;
        }

        Animation mFadeOut = new AlphaAnimation(1, 0);  
        mFadeOut.setInterpolator(new AccelerateInterpolator());
        mFadeOut.setStartOffset(0);
        mFadeOut.setDuration(800);
        mFadeOut.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The layout is set to GONE only when the 800 ms fade finishes, so it keeps its
				// place in the layout until then.
				layout.setVisibility(View.GONE);
			}

			@Override public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {}
        });
        layout.setAnimation(mFadeOut);
        layout.startAnimation(mFadeOut);
        return true;
    }

    /**
     * Builds a listener for an update notice in which only the right button acts, opening this
     * app's store listing; if no activity can handle it, the failure is only logged.
     */
    public static WebDialog.WebDialogListener getUpdateAppListener(final Activity activity)
    {
    	return new WebDialog.WebDialogListener()
    	{
    		@Override			
			public void onRightButton(boolean resume)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=itembox.crayfish.x"));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					DebugLog.e(TAG, "Failed to open app store: " + e.getMessage());
				}
			}

			@Override public void onLeftButton(boolean resume) {}
			@Override public void onBottomButton(boolean resume) {}
			@Override public void onCancel(boolean resume) {}
    	};
    }

    /**
     * Passes no separate url, so a web dialog is used only when the body itself is a link.
     */
    public static void showStartupNoticeDialog(
    		Context context, WebDialog.WebDialogListener listener, boolean dismissable,
    		String title, String bodyOrUrl, String leftButton, String rightButton)
    {
    	showStartupNoticeDialog(context, listener, dismissable, title, bodyOrUrl, leftButton, rightButton, null);
    }

    public static void showStartupNoticeDialog(
    		Context context, WebDialog.WebDialogListener listener, boolean dismissable,
    		String title, String bodyOrUrl, String leftButton, String rightButton, String url)
    {
    	if (bodyOrUrl != null && (bodyOrUrl.startsWith("http://") || bodyOrUrl.startsWith("https://")) || url != null)
    	{
    		if (url == null) {
    			url = bodyOrUrl;
    		}
    		CrayfishWebDialog dialog = new CrayfishWebDialog(context, listener, url, false, dismissable, title, leftButton, rightButton);
    		dialog.show();
    	}
    	else
    	{
    		// Otherwise bodyOrUrl is shown as plain text in the notice dialog.
    		final CrayfishStartupNoticeDialog dialog = new CrayfishStartupNoticeDialog(
    				context, dismissable, listener, title, bodyOrUrl, leftButton, rightButton);

    		dialog.show();
    	}    	
    }
    
    public static void showOutOfChipsDialog(final Fragment fragment, final CasinoApplication core, 
    		final NavBar navBar, final long chipsNeeded, final long chipCost){
    	// getActivity returns null for a fragment not attached to an activity, and the overload
    	// below then does nothing.
    	showOutOfChipsDialog(fragment.getActivity(), core, navBar, chipsNeeded, chipCost);
    }

    public static void showOutOfChipsDialog(final Activity activity, 
    		final CasinoApplication core, 
    		final NavBar navBar, 
    		final long chipsNeeded,
    		final long chipCost) {

    	if(activity == null) {
    		return;
    	}

    	// Follow-up dialogs receive this same listener, so their buttons call back into these
    	// methods.
    	OutOfChipsQuickPurchaseDialog dialog = new OutOfChipsQuickPurchaseDialog(activity, new OutOfChipsDialogListener() {
    		@Override
    		public void onPurchaseCancel() {
    			
    			// Diamonds are offered only when chips are short and the user holds points;
    			// otherwise the chain moves straight to the free-chip step.
    			if(chipsNeeded > 0 && core.currentUser.bankAccount.points > 0){
    				new OutOfChipsDiamondDialog(activity, this).show();
    			}else{
    				onDiamondCancel();
    			}
    		}
    		
    		@Override
    		public void onDiamondCancel() {
    			
    			// Free chips are offered when the freebie status is nonzero or the free-chip and
    			// reward-inbox counts sum above zero; with chips short but neither available, the
    			// chain ends without another dialog.
    			if(chipsNeeded > 0){
	    			boolean hasFreebie = core.freebie.getFreebieStatus() != 0;
	    			boolean hasNotices  = core.noticeManager.getFreeChipsCount() + core.noticeManager.getRewardInboxCount() > 0;
	    			if(hasFreebie || hasNotices){
	    				new OutOfChipsRegenDialog(activity, this).show();
	    			}
    			}else{
    				// With no chips needed, the chain closes through onRegenCancel, which does
    				// nothing.
    				onRegenCancel();
    			}
    		}
    		
    		@Override
    		public void onBuyNow(CrayfishProduct product) {		    		
    			
				core.androidStoreManager.purchase(activity, product, new RemoteClient.Callback<PurchaseResult>(){
					@Override
					public void onSuccess(PurchaseResult result) throws RemoteClient.FriendlyException {
						// Only a non-null result shows the confirmation and records the purchase
						// metric.
						if (result != null) {
							Toast.makeText(activity, "Purchase Completed", Toast.LENGTH_LONG).show();
							core.metricsManager.pingEvent(R.string.metrics_store_slotmachine_broke_purchase);
						}
					}

					@Override
					public void onFailure(RemoteClient.Failure failure) {
						Toast.makeText(activity, failure.friendlyMessage, Toast.LENGTH_LONG).show();
					}
				});
    		}
    		
    		@Override
    		public void onStore() {
    			// Store, diamond machine and rewards inbox navigation need a MainActivity; from
    			// any other activity these buttons do nothing.
    			if (activity instanceof MainActivity) {
    				((MainActivity)activity).showIAPStore( core.getString(R.string.metrics_store_slotmachine_broke_store), 
    						1 );
    			}	        
    		}
    		
    		@Override
    		public void onDiamondMachine() {
    			
    			if (activity instanceof MainActivity) {
    				((MainActivity)activity).showDiamondMachines();
    			}
    		}
			
			@Override
			public void onRegen(){
				// The collect sound starts before the request, so it plays whether or not
				// collection succeeds; on success the nav bar balance is refreshed.
				core.mediaManager.startEventOneShot("FreebieCollect");				
		    	core.rewardManager.collectFreebie( new RemoteClient.Callback<Void>(){
					@Override
					public void onSuccess(Void result) throws RemoteClient.FriendlyException {
						DebugLog.d(TAG, "Successfully collected reward.");
						
						core.metricsManager.pingEventOnce(R.string.metrics_progress_freebie);
						
						navBar.updateBalance(false);						
					}
	
					@Override
					public void onFailure(RemoteClient.Failure failure) {
						DebugLog.e(TAG, "Failed to collect reward.");
						Toast.makeText(activity, "Failed to collect bonus chips. Please try again later.", Toast.LENGTH_LONG).show();						
					}

		    	});
			}

			@Override
			public void onCollectChips() {
				if (activity instanceof MainActivity) {
    				((MainActivity)activity).showRewardsInbox();
    			}				
			}

			@Override
			public void onRegenCancel() {				
			}
    	}, chipsNeeded, chipCost);
    	dialog.show();
    }
}

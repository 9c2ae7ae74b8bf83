/*
 * Shows a delayed loading spinner and dimming overlay on a fragment while a remote call runs, then
 * hides them when the call finishes. The constructor posts displaySpinner on the main-thread
 * handler after the chosen delay. displaySpinner fades the spinner and overlay in and disables the
 * fragment's root view. onSuccess and onFailure both call dismiss before passing the result to the
 * wrapped callback. dismiss cancels a spinner that has not appeared yet, or fades a visible one
 * out and re-enables the view.
 */
package ata.crayfish.casino.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import ata.core.clients.RemoteClient;

import itembox.crayfish.x.R;

/*
Wraps a network callback in order to provide application feedback during the execution
 */
public class ProgressCallback<T> implements RemoteClient.Callback<T> {

    /**
     * Delays in milliseconds that callers pass to the constructor and that go straight to
     * postDelayed; DELAY_NONE shows the spinner on the next handler pass.
     */
    public static long DELAY_NONE = 0;
    public static long DELAY_TINY = 500;
    public static long DELAY_SHORT = 2000;
    public static long DELAY_MEDIUM = 4000;
    public static long DELAY_LONG = 8000;

    /**
     * True only between displaySpinner running and dismiss; dismiss reads it to decide whether
     * there is anything to fade out and re-enable.
     */
    private boolean progressVisible = false;
    private RemoteClient.Callback<T> callback;
    private long delay;

    private ProgressBar pb;
    private View overlay;
    private Context context;
    private Fragment baseFragment;

    // Shared timer across all instances so there's only 1 Handler object created per application
    private static final Handler timer = new Handler(Looper.getMainLooper());

    /**
     * Fades the spinner and overlay from transparent to opaque over 500 ms, skipping whichever one
     * the layout lacks, and disables the root view until dismiss.
     */
    private Runnable displaySpinner = new Runnable() {
        @Override
        public void run() {

            if(pb != null) {
                pb.setVisibility(View.VISIBLE);
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setFillEnabled(true);
                pb.startAnimation(animation);
            }

            if(overlay != null) {
                overlay.setVisibility(View.VISIBLE);
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setFillEnabled(true);
                overlay.startAnimation(animation);
            }

            progressVisible = true;
            // baseFragment is set whenever this runnable has been posted, because the constructor
            // posts it only in the branch that assigns the fragment.
            View view = baseFragment.getView();
            if (view != null) {
                view.setEnabled(false);
            }
            timer.postDelayed(escalateSeverity, 0);
        }
    };

    private Runnable escalateSeverity = new Runnable() {
        public void run() {
        }
    };

    /**
     * The spinner and overlay are looked up in the fragment's current view, and either may stay
     * null. Without an activity nothing is posted and context stays null, so dismiss changes no UI
     * and results are still forwarded.
     */
    public ProgressCallback(Fragment base, RemoteClient.Callback<T> callback, long delay) {
        this.callback = callback;
        if(base.getActivity() != null) {
            this.context = base.getActivity().getApplicationContext();
            this.baseFragment = base;

            View view = base.getView();
            if (view != null) {
                this.pb = (ProgressBar) view.findViewById(R.id.pb_spinner);
                this.overlay = view.findViewById(R.id.v_black_overlay);
            }
            timer.postDelayed(displaySpinner, delay);
        } else {
            this.context = null;
        }

    }

    /**
     * Dismissing first restores the UI even if the wrapped onSuccess throws FriendlyException.
     */
    @Override
    public void onSuccess(T result) throws RemoteClient.FriendlyException {
        dismiss();
        callback.onSuccess(result);
    }

    // Dismiss the callback and allow interaction again
    @Override
    public void onFailure(RemoteClient.Failure failure) {
        dismiss();
        callback.onFailure(failure);
    }

    /**
     * removeCallbacks drops this instance's pending spinner, so a call that finishes inside the
     * delay never shows it. The views stay visible during the 500 ms fade and are set to GONE only
     * when it ends.
     */
    private void dismiss() {
        if(context != null) {
            timer.removeCallbacks(displaySpinner);
            if (progressVisible) {
                if (pb != null) {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            pb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    pb.startAnimation(animation);
                }

                if (overlay != null) {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            overlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    overlay.startAnimation(animation);
                }
                View view = baseFragment.getView();
                if (view != null) {
                    view.setEnabled(true);
                }
            }
            progressVisible = false;
        }
    }
}

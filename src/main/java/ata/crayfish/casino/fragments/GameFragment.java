/*
 * Base for libGDX game fragments, adding a shown/hidden flag, a load hook run after login, avatar
 * image helpers and an audio bridge for game code. onCreate captures the shared application, and
 * onCreateView captures the fragment manager, application context and activity that the helpers
 * later use. onCreateAnimation decides when onLoadView runs: queued on login right away when there
 * is no animation, otherwise once the transition animation ends. The audio bridge passes game
 * sound calls on to the shared media manager.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;

import ata.apekit.media.MediaManager;
import ata.crayfish.AudioInterface;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.utility.GameUpdater;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import itembox.crayfish.x.R;

import java.io.ByteArrayOutputStream;

public class GameFragment extends AndroidFragmentApplication implements FragmentShowingInterface {

    /**
     * Changed only through setShown and setHidden, which are final so subclasses cannot alter
     * them.
     */
    boolean showing = false;

    protected CasinoApplication core;
    protected FragmentManager fm;
    protected Context context;

    protected Activity activity;

    protected GameUpdater updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        core = CasinoApplication.sharedApplication;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        context = getActivity().getApplicationContext();
        activity = getActivity();

        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With no animation resource there is nothing to wait for, so the load is queued on login
        // at once; the getActivity check skips it if the fragment has detached by the time login
        // completes.
        if (nextAnim == 0) {
            core.runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        onLoadView();
                    }
                }
            });
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Here the load waits first for the animation to end and then for login; this
                    // happens for entering and leaving transitions alike.
                    core.runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                onLoadView();
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }
    }

    @Override
    public final void setShown() { 
        showing = true;
    }
    
    @Override
    public final void setHidden() {
        showing = false;        
    }
    
    @Override
    public final boolean isShowing() {
        return showing;
    }

    public byte[] getDefaultPlaceholderData() {
        // Needs the context set in onCreateView, and the drawable must be a BitmapDrawable or the
        // cast throws; JPEG output at quality 100 drops any transparency.
        Drawable icon = context.getResources().getDrawable(R.drawable.avatar_0);
        Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        iconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    public Bitmap createBitmap(byte[] imageData) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; no pixels are decoded.
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        // Calculate inSampleSize
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 100 by 160 (height by width) image gives ratios round(1.25)=1 and
        // round(2.0)=2, so the sample size is 1 and the image keeps full size; 400 by 800 gives 5
        // and 10, so 5. Images no larger than 80 in either dimension are decoded at full size.
        if (height > 80 || width > 80) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / 80.0F);
            final int widthRatio = Math.round((float) width / 80.0F);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }

    /**
     * Empty hook for subclasses; onCreateAnimation calls it after login, and only while the
     * fragment is attached.
     */
    public void onLoadView() {
    }
        
    /**
     * Every event is addressed as instance 0 of its key, so one instance per key is controlled;
     * stopping lets the sound fade out.
     */
    protected AudioInterface audio = new AudioInterface() {
		
		@Override
		public void startEventInstance(String key) {
			core.mediaManager.startEventInstance(key, 0,  new float[] {}, null);		
		}
		
		@Override
		public void startEventOneShot(String key) {
			core.mediaManager.startEventOneShot(key);
		}
		
		@Override
		public void setParameter(String key, String param, int value) {
			core.mediaManager.setEventInstanceParameter(key, 0, param, value);	
		}
		
		@Override
		public void triggerCue(String key, int cue) {		
			core.mediaManager.triggerEventInstanceCue(key, 0, cue);
		}
		
		@Override
		public void stopEventInstance(String key) {
			core.mediaManager.stopEventInstance(key, 0, MediaManager.StopMode.ALLOW_FADEOUT);			
		}

		@Override
		public boolean isVibrationEnabled() {
			// Vibration is on unless the vibrate_mute preference is true; an unset preference
			// counts as false.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
					.getApplicationContext());
			return !prefs.getBoolean("vibrate_mute", false);
		}
	};
}

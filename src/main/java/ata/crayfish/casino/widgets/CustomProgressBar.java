/*
 * Draws a horizontal progress bar from three stacked images. The incomplete image fixes the full
 * width in onLayout, the main image covers progress times that width, and the secondary "active"
 * image marks the fragment now being filled, using eight fragments of 1/8 each. setProgress clamps
 * or wraps values above 1. An animated update flashes the active image, and when the bar is full
 * with auto-reset on, the end of that flash replaces progress with the leftover. A separate
 * looping flash of the main image is started and stopped from outside, and the layout attributes
 * auto_reset and show_segments are read once, in the constructor.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import itembox.crayfish.x.R;

public class CustomProgressBar extends RelativeLayout {
    
    private final static String TAG = CustomProgressBar.class.getCanonicalName();

    /**
     * Tolerance for the float boundary test in getActiveWidth.
     */
    private static final float EPSILON = 0.000001f;
    /**
     * One fragment is 1/8 of the bar, so it has eight fragments.
     */
    private static final float PERCENT_PER_FRAGMENT = .125f;
    
    /**
     * Auto-reset the progress bar to 0 when we cap at the maximum amount? default is true
     */
    private boolean autoReset;

    /**
     * From the show_segments attribute, default true; when false, the active image matches the
     * main width and the segment strip is hidden.
     */
    private boolean showSegments;

    /**
     * the progress for the bar: from 0 to 1 max
     */
    private float progress = 0;
    
    /**
     * the excess progress if we have to auto-reset
     */
    private float leftover = 0;
    
    /**
     * full-amount image
     */
    private ImageView mainProgress;
    
    /**
     * partial-amount image
     */
    private ImageView secondaryProgress;
    
    /**
     * unfilled remainder image
     */
    private ImageView incompleteProgress;
    
    /**
     * Selects the xplus drawables for every layer; it is changed only through setPlusMode.
     */
    private boolean plusMode;
    
    private ObjectAnimator flashPartial, flashFull;
    /**
     * Set from the incomplete image in onLayout and 0 before the first layout, so widths computed
     * earlier come out as 0.
     */
    private int totalWidth;
    
    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview gets an empty layout, and every view field stays null there.
        if (!this.isInEditMode()) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.widget_progress_bar, this, true);
            
            mainProgress = (ImageView) findViewById(R.id.iv_main_progress);
            secondaryProgress = (ImageView) findViewById(R.id.iv_secondary_progress);
            incompleteProgress = (ImageView) findViewById(R.id.iv_incomplete);
            
            // Ten keyframes give five fade-outs over 1.8 s, ending at alpha 0, so the active image
            // stays transparent until the next flash starts at 1.
            flashPartial = ObjectAnimator.ofFloat(secondaryProgress, "alpha",
                    1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f);
            flashPartial.setDuration(1800l);
            
            // Loops forever, reversing each 200 ms, and only cancel stops it.
            flashFull = ObjectAnimator.ofFloat(mainProgress, "alpha", 1.0f, 0.0f);
            flashFull.setDuration(200l);
            flashFull.setRepeatMode(ObjectAnimator.REVERSE);
            flashFull.setRepeatCount(ObjectAnimator.INFINITE);
            
            flashFull.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                
                @Override
                public void onAnimationRepeat(Animator animation) {}
                
                @SuppressWarnings("deprecation")
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end and cancel handlers both set the image alpha back to 255.
                    mainProgress.setAlpha(255);
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onAnimationCancel(Animator animation) {
                    mainProgress.setAlpha(255);
                }
            });
            
            // Attributes are read from the theme and recycled in finally, even when a lookup
            // throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomProgressBar, 0, 0);
            try {
                autoReset = a.getBoolean(R.styleable.CustomProgressBar_auto_reset, true);
                showSegments = a.getBoolean(R.styleable.CustomProgressBar_show_segments, true);
                if(!showSegments){
                	findViewById(R.id.ll_segments_container).setVisibility(View.GONE);
                }else{
                	findViewById(R.id.ll_segments_container).setVisibility(View.VISIBLE);
                }
                
            } finally {
                a.recycle();
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!this.isInEditMode()) {
            totalWidth = incompleteProgress.getWidth();
        }
    }

    public void startFlash() {
        // A running flash is cancelled first, so the loop restarts from full opacity.
        if (flashFull.isRunning()) {
            flashFull.cancel();
        }
        flashFull.start();
    }

    public void stopFlash() {
        if (flashFull.isRunning()) {
            flashFull.cancel();
        }
    }
    
    public boolean isFlashing() {
        return flashFull.isRunning();
    }
    
    public void incrementProgress(float increment, boolean animate) {
        // The sum may pass 1, which lets setProgress wrap or clamp it.
        setProgress(progress + increment, animate);
    }
    
    public void setProgress(float newProgress, boolean animate) {
        // For example, 0.9 + 0.3 = 1.2: with auto-reset and no animation the bar shows 0.2 at
        // once; with animation it shows 1 and keeps 0.2 as leftover; without auto-reset it stays
        // at 1. Values below 0 pass through unchanged.
        if (newProgress > 1) {
            if (autoReset) {
                if (!animate) {
                    // Just reset without animation
                    newProgress -= 1;
                    leftover = 0;
                } else {
                    // Let animation happen
                    leftover = newProgress - 1;
                    newProgress = 1;
                }
            } else {
                newProgress = 1;
            }
        }
        // An unchanged value skips the redraw, and with it any flash.
        if (progress != newProgress) {
            progress = newProgress;
            updateProgressBar(animate);
        }
    }
    
    private void updateProgressBar(boolean animate) {
        setProgressViewWidth();
        secondaryProgress.setVisibility(View.VISIBLE);
        
        if(animate) {
            // A listener is added only when the bar fills; it removes all listeners once the flash
            // ends, so it runs at most once per fill.
            if (progress == 1) {
                // Add listener to play next animation:
                // to reset the bar if applicable
                flashPartial.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (autoReset) {
                            // Progress is set directly rather than through setProgress, so the
                            // leftover is drawn without another flash.
                            progress = leftover;
                            leftover = 0;
                            setProgressViewWidth();
                            flashPartial.removeAllListeners();
                        } else {
                            flashPartial.removeAllListeners();
                        }
                    }
                });
            }
            flashPartial.start();
        } else {
            // A non-animated update hides the active image entirely.
            secondaryProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void setProgressViewWidth() {
        // The background depends on progress, so it is chosen before the widths are set.
        setSecondaryProgressBackground();
        // For example, with a width of 400 px and progress 0.3, the main image is 120 px.
        int mainViewWidth = (int) (totalWidth * progress);
        int secondaryViewWidth = getActiveWidth(mainViewWidth);
        mainProgress.setLayoutParams(new RelativeLayout.LayoutParams(mainViewWidth, LayoutParams.MATCH_PARENT));
        if(showSegments){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(secondaryViewWidth, LayoutParams.MATCH_PARENT);
            // Aligned to the main image's right edge, the active image reaches back from the end
            // of the progress.
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_main_progress);
            secondaryProgress.setLayoutParams(params);
        }else{
            secondaryProgress.setLayoutParams(new RelativeLayout.LayoutParams(mainViewWidth, LayoutParams.MATCH_PARENT));
        }
        mainProgress.invalidate();
        secondaryProgress.invalidate();
    }

    /**
     * We need to calculate the active width of the secondary progress meter
     * since the fragments "snap" to 0,1,2,...,n over-fragments of the bar,
     * any fractional part of the progress bar represents the active fragment we
     * are currently filling, and the active bar depends on how much those over-segments
     * extend beyond the total progress
     */
    private int getActiveWidth(int mainViewWidth) {
        float fraction;
        // First check if fragment-width divides into full progress:
        int floorCount = (int) (progress/PERCENT_PER_FRAGMENT);
        float floorPercent = floorCount*PERCENT_PER_FRAGMENT;
        // The float tolerance catches exact multiples of 1/8. At 0.5, floorCount is 4, so the
        // fraction is 0.375 and the active width is 200 - 150 = 50 px, one whole fragment.
        // Progress 0 is excluded and gives width 0.
        if (Math.abs(floorPercent - progress) < EPSILON && floorCount >= 1) {
            // Progress sits exactly on a fragment boundary (not zero),
            // so the last complete fragment counts as the active one
            fraction = (floorCount - 1)*PERCENT_PER_FRAGMENT;
        } else {
            // We calculate the fraction from the fragment floor as usual
            fraction = floorPercent;
        }
        // The cast truncates toward zero.
        return (int) (mainViewWidth - fraction*totalWidth);
    }

    public void setPlusMode(boolean isOn) {
        // Nothing is redrawn unless the mode actually changes.
        if (isOn != plusMode) {
            plusMode = isOn;
            if (plusMode) {
                mainProgress.setBackgroundResource(R.drawable.xplus_progress_completed);
                incompleteProgress.setBackgroundResource(R.drawable.xplus_progress_incompleted);
            } else {
                mainProgress.setBackgroundResource(R.drawable.progress_completed);
                incompleteProgress.setBackgroundResource(R.drawable.progress_incompleted);
            }
            setSecondaryProgressBackground();
        }
    }

    private void setSecondaryProgressBackground() {
        // Below the first fragment boundary the unclipped active drawable is used; from 1/8 up,
        // the clipped one is used.
        if (progress < PERCENT_PER_FRAGMENT) {
            // Below the first fragment the active part is not clipped
            if (plusMode) {
                secondaryProgress.setBackgroundResource(R.drawable.xplus_progress_active);
            } else {
                secondaryProgress.setBackgroundResource(R.drawable.progress_active);
            }
        } else {
            if (plusMode) {
                secondaryProgress.setBackgroundResource(R.drawable.xplus_progress_active_clipped);
            } else {
                secondaryProgress.setBackgroundResource(R.drawable.progress_active_clipped);
            }
        }
    }

    public void setMainProgressImage(String bgName) {
        // getIdentifier returns 0 when no drawable has that name in this package.
        int bgResId = getContext().getResources().getIdentifier(bgName, "drawable", getContext().getPackageName());
        mainProgress.setImageResource(bgResId);
    }
    
    public void setIncompleteProgressImage(String bgName){
        int bgResId = getContext().getResources().getIdentifier(bgName, "drawable", getContext().getPackageName());
        incompleteProgress.setImageResource(bgResId);
    }
}

/*
 * Shows progress toward a needed amount as the level of a ClipDrawable, from 0 to 10000, with a
 * bright overlay that flashes while the diamond is full. setPandoraProgress turns the ratio into a
 * level and then either jumps to it or climbs toward it in steps of 100 every 10 ms through
 * postDelayed. targetProgressLevel records the latest request, so a climb toward an older level
 * stops at its next step.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;

import itembox.crayfish.x.R;

public class DiamondProgressBar extends RelativeLayout {
    /**
     * The top of the standard Drawable level range, which a ClipDrawable draws as fully revealed.
     */
    public static final int MAX_PROGRESS_LEVEL = 10000;

    private ClipDrawable pandoraProgress;
    /**
     * Defaults to 1, so before it is set the raw progress is the ratio itself.
     */
    private Integer pandoraProgressNeeded = 1;
    /**
     * The level of the latest update. A step-by-step climb toward another level stops.
     */
    private Integer targetProgressLevel;
    private ImageView buttonPandora, diamondFullBright;
    private ObjectAnimator flashDiamond;
    public DiamondProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.widget_diamond_progress_bar, this, true);
        buttonPandora = (ImageView) findViewById(R.id.iv_diamond_progress);
        // The image in the layout must be a ClipDrawable, or this cast throws.
        pandoraProgress = (ClipDrawable) buttonPandora.getDrawable();

        diamondFullBright = (ImageView) findViewById(R.id.diamond_full_bright);

        flashDiamond = ObjectAnimator.ofFloat(diamondFullBright, "alpha", 1.0F, 0.0F);
        flashDiamond.setDuration(200L);
        flashDiamond.setRepeatMode(ObjectAnimator.REVERSE);
        flashDiamond.setRepeatCount(ObjectAnimator.INFINITE);
    }

    public void setPandoraProgressNeeded(Integer pandoraProgressNeeded){
        this.pandoraProgressNeeded = pandoraProgressNeeded;
    }
    
    public void setPandoraProgress(Long userPandoraProgress, boolean instant) {
        if(userPandoraProgress == null){
            return;
        }
        // For example, 450 of 1000 gives 0.45 and level 4500. A needed amount of 0 gives Infinity,
        // which is capped, or NaN for 0/0, which the cast below turns into 0.
        float progressRatio = (float)userPandoraProgress / (float)pandoraProgressNeeded;
        
        Integer progressLevel;
        
        //Cap at max progress level
        if (progressRatio > 1.0f) {
            progressLevel = MAX_PROGRESS_LEVEL;
        } else {
            progressLevel = (int) (progressRatio * MAX_PROGRESS_LEVEL);
        }
        targetProgressLevel = progressLevel;
        
        // instant and full: flash, then jump to full. instant and not full, or level 0: stop the
        // flash and jump. Otherwise: climb step by step from the current level.
        if (!instant || (progressLevel != MAX_PROGRESS_LEVEL)) {
            if (progressLevel == 0 || instant){
                stopAnimateFullDiamond();
                pandoraProgress.setLevel(progressLevel);
            } else {
                // Starts from the level currently drawn. If the new level is lower, the first step
                // already reaches it, so a decrease jumps straight there.
                updatePandoraProgressLevel(pandoraProgress.getLevel(), progressLevel);
            }
        } else {
            startAnimateFullDiamond();
            pandoraProgress.setLevel(progressLevel);
        }
    }
    
    void updatePandoraProgressLevel(final Integer currentProgressLevel, final Integer newProgressLevel){
        if(currentProgressLevel.equals(newProgressLevel)){
            return;
        }
        
        // For example, from 4000 toward 4350 the levels go 4100, 4200 and 4300, then 4400 reaches
        // the target, so 4350 is set, at one step per 10 ms.
        final Integer nextProgressLevel = currentProgressLevel + 100;
        
        if(nextProgressLevel >= newProgressLevel) {
            if(newProgressLevel == MAX_PROGRESS_LEVEL){
                // Reaching full by climbing starts the flash, just as an instant full update does.
                startAnimateFullDiamond();
            }
            pandoraProgress.setLevel(newProgressLevel);
        }
        else{
            pandoraProgress.setLevel(nextProgressLevel);
            postDelayed(new Runnable (){
                @Override
                public void run() {
                    // A newer call replaces targetProgressLevel, so this chain stops and only the
                    // newest climb goes on.
                    if (newProgressLevel.equals(targetProgressLevel)) {
                        updatePandoraProgressLevel(nextProgressLevel, newProgressLevel);
                    }
                }
            }, 10);
        }
        
    }
    
    public void startAnimateFullDiamond(){
        stopAnimateFullDiamond();
        // The overlay is made opaque just before the loop starts, after the stop has cleared it.
        diamondFullBright.setAlpha(255);
        flashDiamond.start();
    }
    
    public void stopAnimateFullDiamond(){
        // Clearing the overlay hides it even when the flash was not running.
        diamondFullBright.setAlpha(0);
        if (flashDiamond.isRunning()) {
            flashDiamond.cancel();
        }
    }
}

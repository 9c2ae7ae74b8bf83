/*
 * Binds achievement rows in a list. getView recycles a cached view holder, and fillView works out
 * from each RewardAchievement which level to show, the badge icons, a progress fraction and
 * whether the collect controls appear. A collect tap shows a spinner and sends a request through
 * the achievement manager. CollectRewardCallback then restores the controls, reloads the adapter's
 * list from the tech tree and, after a slide-out animation, refills the same row with the updated
 * model. setUserId decides whose achievements are shown, because the collect row is only offered
 * when that id matches the logged-in user.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.models.AchievementPacket;
import ata.crayfish.casino.models.RewardAchievement;
import ata.crayfish.casino.widgets.CustomProgressBar;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * Adapter to display RewardAchievement in a ListView with a progress bar indicating
 * how close the user is to the reward and a button to collect the rewards.
 */
public class AchievementAdapter extends BaseAdapter<RewardAchievement> {
	private static final String TAG = AchievementAdapter.class.getSimpleName();
	
	/**
	 * Fallback badge drawables indexed by the scaled level (0 to 5), so the array needs six
	 * entries to cover every result of scaleLevel.
	 */
	private static final int BADGE_ICONS[];
	/**
	 * Small-badge fallbacks indexed the same way; the asset name built in fillView uses the index
	 * plus one, so index 0 pairs with asset suffix 1.
	 */
	private static final int SMALL_BADGE_ICONS[];
	/**
	 * Number of steps the scaled level divides into; with six icons the scaled level runs from 0
	 * to this value.
	 */
	private static final int MAX_SCALED_LEVEL = 5; // Constant that allows us to scale level with max levels!
	
	static {
		BADGE_ICONS = new int[] {
			R.drawable.achievement_default_1, R.drawable.achievement_default_2,
			R.drawable.achievement_default_3, R.drawable.achievement_default_4,
			R.drawable.achievement_default_5, R.drawable.achievement_default_6
		};
		
		SMALL_BADGE_ICONS = new int[] {
			R.drawable.achievement_sm_1, R.drawable.achievement_sm_2,
			R.drawable.achievement_sm_3, R.drawable.achievement_sm_4,
			R.drawable.achievement_sm_5, R.drawable.achievement_sm_6
		};
	}
	
	/**
	 * Owner of the listed achievements; it stays 0 until setUserId is called and is compared with
	 * the logged-in user in fillView.
	 */
	private int userId;
	
	public AchievementAdapter(Context context, List<RewardAchievement> objects) {
		super(context, R.layout.cell_achievement, objects);
	}
	
	public void setUserId(int id) {
		userId = id;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The holder is created once per inflated row and kept in the view's tag, so recycled rows
    	// skip the findViewById lookups.
    	AchievementViewHolder holder;
    	
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.cell_achievement, parent, false);
            
            holder = new AchievementViewHolder(convertView);
            convertView.setTag(holder);
        } else {
        	holder = (AchievementViewHolder)convertView.getTag();
        }
        
        RewardAchievement achievement = getItem(position);
        
        fillView(holder, convertView, achievement);
        
        return convertView;
    }
    
    public void fillView(final AchievementViewHolder holder, final View view,
    		final RewardAchievement achievement) {
    	int currentUserId = core.currentUser.getUserId();
    	boolean isCurrentUser = (userId==currentUserId);
    	
    	// Collectable when levels have been reached but not yet collected; for example, level 4
    	// reached with 2 collected gives true.
    	boolean canCollect = isCurrentUser && achievement.collectedLevel < achievement.level;
    	// If there is no requirement entry for the level after the collected one, no further level
    	// exists.
    	boolean isMaxLevel = achievement.levelRequirements.get(achievement.collectedLevel+1)==null;
    	// Controls whether the reward, collect and progress widgets show: only for the owner, and
    	// only while more levels remain or something is still collectable.
    	boolean isComplete = isCurrentUser && (!isMaxLevel || canCollect);
    	
    	// For the owner this is the next uncollected level; for others it is the reached level, at
    	// least 1. Both are capped at maxLevel. For example, collected 2 with maxLevel 5 gives 3.
    	int rewardLevel = Math.min(achievement.maxLevel, isCurrentUser ? achievement.collectedLevel+1 : Math.max(achievement.level, 1));
    	int badgeLevel = Math.min(achievement.maxLevel, isCurrentUser ? achievement.collectedLevel : achievement.level);
    	
    	int scaledRewardLevel = scaleLevel(rewardLevel, achievement.maxLevel);
    	int scaledBadgeLevel = scaleLevel(badgeLevel, achievement.maxLevel);
    	
    	int completeVisibility = isComplete ? View.VISIBLE : View.GONE;
    	holder.achievementLoader.setVisibility(View.GONE);
    	holder.collectButton.setVisibility(completeVisibility);
    	holder.collectLabel.setVisibility(completeVisibility);
        holder.reward.setVisibility(completeVisibility);
        holder.rewardIcon.setVisibility(completeVisibility);
        holder.progressLabel.setVisibility(completeVisibility);
        holder.achievementProgress.setVisibility(completeVisibility);
        holder.smallBadge.setVisibility(isComplete ? View.VISIBLE : View.GONE);
    	
    	holder.name.setText(achievement.name);
    	holder.caption.setText(achievement.levelDescriptions.get(rewardLevel));
    	// A named image for the badge level is loaded as an asset, with the scaled fallback
    	// drawable used by the asset manager and when no name is set.
    	String img = achievement.levelClientData.get(badgeLevel).imageName;

        if (img != null) {
            String assetName = "achievement_" +img;
            core.assetManager.setDrawable(holder.badge, assetName, BADGE_ICONS[scaledBadgeLevel]);
        } else {
            holder.badge.setImageResource(BADGE_ICONS[scaledBadgeLevel]);
        }
    	
    	Long requirement = achievement.levelRequirements.get(rewardLevel);
    	float progress = Math.min(achievement.progress, requirement);
    
    	
    	float a = achievement.progress;
    	
        // For this one achievement id, progress is measured from the previous level's requirement
        // rather than from zero.
        if (achievement.id == 172){
        	//need to subtract from previous level
        	a = a - achievement.levelRequirements.get(rewardLevel-1);
        }
    	float maxBar=1.0f;
    	// Fraction of the requirement, capped at a full bar.
    	progress = Math.min(maxBar, a / (float)(long)requirement);
    	
    	if (progress > 0.0f) {
    		// Any nonzero progress shows at least 5% so the bar is visible; for example, 30 of
    		// 1000 gives 0.03, which becomes 0.05.
    		progress = (float)Math.max(0.05, progress);
    	}
    	
    	final float finalProgress = progress;
        final int finalScaledRewardLevel = scaledRewardLevel;

    	// The custom bar is updated later from the view's message queue rather than inline during
    	// binding.
    	view.post(new Runnable() {
    		
    		@Override
    		public void run() {
    	    	holder.achievementProgress.setProgress(finalProgress,false);
    	    	holder.achievementProgress.setMainProgressImage("achievement_progress_completed_" +Math.max(finalScaledRewardLevel,1));
    	    	holder.achievementProgress.setIncompleteProgressImage("achievement_progress_incomplete");    	    	
			}
    	});
    	
    	// Shows progress clamped to the requirement over the requirement, each value formatted by
    	// Utility.formatDecimal.
    	holder.progressLabel.setText(Utility.formatDecimal(Math.min(achievement.progress, requirement), true, 2) + "/" + Utility.formatDecimal(requirement, true, 2));
    	
    	holder.collectButton.setEnabled(canCollect);
        holder.collectButton.setBackgroundResource(R.drawable.button_achievement_reward);
    	holder.collectLabel.setText(canCollect ? "COLLECT" : "REWARD");
    	
    	holder.collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.achievementLoader.setVisibility(View.VISIBLE);
                holder.collectLabel.setVisibility(View.GONE);
                holder.reward.setVisibility(View.GONE);
                holder.rewardIcon.setVisibility(View.GONE);

                // The callback keeps this row's view and holder so it can restore and refill the
                // same row when the request ends.
                core.achievementManager.collectReward(achievement.id, new CollectRewardCallback(view, holder, achievement.id));
            }
        });
    	
    	int reward = achievement.levelRewards.get(rewardLevel);
    	holder.reward.setText(Utility.formatDecimal(reward, false));

        String smallBadgeAssetName = "achievement_sm_" + (scaledRewardLevel + 1);
        core.assetManager.setDrawable(holder.smallBadge, smallBadgeAssetName, SMALL_BADGE_ICONS[scaledRewardLevel]);

        // A 10dp top margin for the name when the collect row is hidden, converted to pixels and
        // rounded; at density 2.0 that gives 20.5, which truncates to 20.
        int paddingTop = (int)((isComplete ? 0 : 10) * getContext().getResources().getDisplayMetrics().density + 0.5f);
        holder.name.setPadding(0, paddingTop, 0, 0);
    }

    /**
     * Divides the level by ceil(maxLevel/5). For maxLevel 12 the divisor is 3, so level 7 maps to
     * 2; for maxLevel 10 the divisor is 2, so level 10 maps to 5. A level from 0 to maxLevel
     * therefore stays within 0 to 5.
     */
    private static int scaleLevel(int level, int maxLevel) {
        return level / (maxLevel/MAX_SCALED_LEVEL + (maxLevel%MAX_SCALED_LEVEL==0 ? 0 : 1));
    }
    
    private class CollectRewardCallback implements RemoteClient.Callback<AchievementPacket> {
    	
    	private int achievementID;
    	private View view;
    	private AchievementViewHolder holder;
    	
    	public CollectRewardCallback(View view, AchievementViewHolder holder, int achievementID) {
    		super();
    		this.view = view;
    		this.achievementID = achievementID;
    		this.holder = holder;
    	}
    	
		@Override
		public void onSuccess(AchievementPacket result)
				throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully collected reward: " + result.toString());

			holder.achievementLoader.setVisibility(View.GONE);
			holder.collectLabel.setVisibility(View.VISIBLE);
            holder.reward.setVisibility(View.VISIBLE);
            holder.rewardIcon.setVisibility(View.VISIBLE);

            // Replaces the adapter's list with fresh data; getCount and getItem in BaseAdapter
            // read this field, so later binds see the new models.
            objects = core.techTree.getRewardAchievements();
			
			// get the updated RewardAchievement instance:
			RewardAchievement copy = null;
			
			// Finds the refreshed model by id. If none matches, the row is left as it was without
			// animating or refilling.
			for (RewardAchievement achievement : objects) {
				if (achievementID == achievement.id) {
					copy = achievement;
					break;
				}
			}

			core.mediaManager.startEventOneShot("FreebieCollect");
			
			if (copy != null) {
				// load animation:
				Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_left);
				
				if (anim != null) {
					final RewardAchievement updatedAchievement = copy;
					
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation a) { }
						@Override public void onAnimationRepeat(Animation a) { }
						
						// The row is refilled only after the slide-out ends, so the old content
						// leaves before the new content slides in from the right.
						@Override
						public void onAnimationEnd(Animation a) {
							// Update view with new model:
							fillView(holder, view, updatedAchievement);
			
							// Start enter animation:
							Animation enterAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_right);
							view.startAnimation(enterAnim);
						}
					});
			
					view.startAnimation(anim);
				}
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			// On failure the controls hidden by the click are shown again, and the server's
			// message is shown in a toast.
			DebugLog.e(TAG, "Failed to collect reward: " + failure.friendlyMessage);
			holder.achievementLoader.setVisibility(View.GONE);
			holder.collectLabel.setVisibility(View.VISIBLE);
            holder.reward.setVisibility(View.VISIBLE);
            holder.rewardIcon.setVisibility(View.VISIBLE);
			
			Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Caches every child view of a cell_achievement row; it is built once at inflation and reused
     * through the view tag.
     */
    private static class AchievementViewHolder {
    	final TextView name;
    	final TextView caption;
    	final TextView reward;
        final CustomProgressBar achievementProgress;
    	final ImageButton collectButton;
    	final TextView collectLabel;
    	final TextView progressLabel;
    	final ImageView badge;
    	final ImageView smallBadge;
    	final ProgressBar achievementLoader;
        final ImageView rewardIcon;
    	
    	public AchievementViewHolder(View root) {
    		name = (TextView)root.findViewById(R.id.tv_achievement_name);
    		caption = (TextView)root.findViewById(R.id.tv_achievement_caption);
    		reward = (TextView)root.findViewById(R.id.tv_achievement_reward);
            achievementProgress = (CustomProgressBar)root.findViewById(R.id.pb_achievement);
    		collectButton = (ImageButton)root.findViewById(R.id.btn_achievement_collect);
    		collectLabel = (TextView)root.findViewById(R.id.tv_achievement_collect_label);
    		progressLabel = (TextView)root.findViewById(R.id.achievement_progress_text);
    		badge = (ImageView)root.findViewById(R.id.iv_achievement_badge);
    		smallBadge = (ImageView)root.findViewById(R.id.iv_achievement_small_badge);
    		achievementLoader = (ProgressBar)root.findViewById(R.id.pb_achievement_loading);
            rewardIcon = (ImageView)root.findViewById(R.id.iv_achievement_reward);
    	}
    }

}

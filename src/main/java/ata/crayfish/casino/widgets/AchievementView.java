/*
 * Shows a user's achievements as a list inside this layout, with a "no achievements" label that
 * the list shows in its place while the list is empty. The adapter is created once, over an empty
 * list, when the view is built. Callers then pass the user id and new achievements, and the view
 * hands both straight to that adapter.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.adapters.AchievementAdapter;
import ata.crayfish.casino.models.RewardAchievement;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class AchievementView extends RelativeLayout {
  public static String TAG = AchievementView.class.getCanonicalName();

  private ListView achievementList;
  private TextView noAchievements;

  private AchievementAdapter achievementAdapter;

  public AchievementView(Context context) {
    this(context, null);
  }

  public AchievementView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    // Attaches the inflated layout to this view, so the list and label lookups below search this
    // view's own tree.
    View view = inflater.inflate(R.layout.widget_achievement_profile, this, true);

    achievementList = (ListView)view.findViewById(R.id.lv_achievement_list);
    noAchievements = (TextView)view.findViewById(R.id.tv_no_achievements);
    // The ListView shows this TextView whenever the adapter holds no rows, so the empty state
    // needs no code of its own.
    achievementList.setEmptyView(noAchievements);

    achievementAdapter = new AchievementAdapter(getContext(), new ArrayList<RewardAchievement>());
    achievementList.setAdapter(achievementAdapter);
  }

  public void addAchievements(List<RewardAchievement> achievements) {
    // Adds to the rows the adapter already holds rather than replacing them, so calling this twice
    // shows both batches.
    achievementAdapter.addObjects(achievements);
  }

  public void setUserId(int selectedUserId) {
    achievementAdapter.setUserId(selectedUserId);
  }
}

/*
 * Header bar for a bonus game, showing the bet, an animated score, the round and a multiplier that
 * appears only when it is not 1. The score and multiplier are kept in fields as numbers and are
 * also pushed to their views. The bet and round exist only as view text, so their getters read
 * them back from the TextViews.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;

import itembox.crayfish.x.R;

public class BonusHeaderBar extends RelativeLayout {
  private TextView bonusGameBet;
  private AnimatedTextView bonusGameScore;
  private TextView bonusGameMultiplier;
  private TextView bonusGameRound;

  private long gameScore;
  private long gameMultiplier;
  private String gameBet;
  private Object gameRound;

  public BonusHeaderBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // In the layout editor, nothing is inflated and every view field stays null, so the setters
    // and getters are meant for the running app only.
    if (isInEditMode()) {
      return;
    }

    LayoutInflater inflater = (LayoutInflater)context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.widget_bonus_header_bar, this, true);

    bonusGameBet = (TextView)findViewById(R.id.tv_bonus_bet);
    bonusGameScore = (AnimatedTextView)findViewById(R.id.tv_bonus_score);
    bonusGameMultiplier = (TextView)findViewById(R.id.tv_bonus_multiplier);
    bonusGameRound = (TextView)findViewById(R.id.tv_bonus_rounds);

    // Starts at score 0 and multiplier 1 with the multiplier label hidden, which matches what
    // setBonusGameMultiplier(1) would produce.
    gameScore = 0;
    gameMultiplier = 1;
    bonusGameMultiplier.setVisibility(View.GONE);
  }

  public void setBonusGameBet(String bet) {
    bonusGameBet.setText(bet);
  }

  public void setBonusGameScore(long score) {
    // The raw value is kept so getGameScore returns the number itself, not the formatted text
    // shown by the animated label.
    gameScore = score;

    bonusGameScore.setLabel(score, 1, "", false);
  }

  public void setBonusGameMultiplier(long m) {
    gameMultiplier = m;

    // A multiplier of 1 hides the label; any other value shows it with an "x" prefix, so 3 is
    // shown as "x3".
    if (m == 1) {
      bonusGameMultiplier.setVisibility(View.GONE);
    }
    else {
      bonusGameMultiplier.setText("x" + m);
      bonusGameMultiplier.setVisibility(View.VISIBLE);
    }
  }

  public void setBonusGameRound(String round) {
    bonusGameRound.setText(round);
  }

  public String getGameBet() {
    // Returns whatever text the bet view currently shows, which is exactly the string last passed
    // to setBonusGameBet.
    return bonusGameBet.getText().toString();
  }

  public long getGameScore() {
    return gameScore;
  }

  public long getGameMultiplier() {
    return gameMultiplier;
  }

  public String getGameRound() {
    return bonusGameRound.getText().toString();
  }
}

/*
 * Renders one promotional card for a slot machine, a slot tournament or a leaderboard, and wires a
 * tap on it to joining the machine's room or fetching the leaderboard. The constructor inflates
 * the layout and caches the child views. configure classifies the promo with getPromoType, fills
 * the shared labels from the machine's rule set, then shows and hides views per type.
 * Time-dependent text does not refresh by itself: configure stores a PollingCallback, and an
 * outside caller must call updateView repeatedly to advance countdowns or the running jackpot. The
 * SlotPromoCellDelegate supplies the tap callbacks and the hook that rebuilds the promo list.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.Promo;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotRuleSet;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SlotPromoCell extends RelativeLayout {
    private static final String TAG = SlotPromoCell.class.getCanonicalName();
    private CasinoApplication core;

    /**
     * Display types returned by getPromoType; types 1 to 3 share the default branch of configure
     * and differ there only in the ribbon image.
     */
    public static final int TYPE_NOW_PLAYING = 1;
    public static final int TYPE_BIG_JACKPOT = 2;
    public static final int TYPE_NEW = 3;
    public static final int TYPE_IN_TOURNAMENT = 4;
    public static final int TYPE_BEFORE_TOURNAMENT = 5;
    public static final int TYPE_LEADERBOARD = 6;

    /**
     * Server time in seconds of the last jackpot accumulation; configure sets it and the jackpot
     * polling callback advances it, so each poll adds only the seconds since the previous one.
     */
    private int lastUpdateTimestamp;
    /**
     * Per-type refresh action run by updateView; null when the current promo has nothing
     * time-dependent to redraw.
     */
    private PollingCallback pollingCallback;

    private ImageView slotBackground;

    private LinearLayout rankContainer;
    private TextView rankText;

    private LinearLayout futureContainer;
    private TextView futureText;

    private LinearLayout labelsContainer;
    private TextView lineLabel;
    private ImageView currencyIcon;
    private TextView minBetLabel;

    private LinearLayout rewardContainer;
    private TextView rewardFirst;
    private TextView rewardSecond;
    private TextView rewardThird;

    private ImageView slotLogoFull;
    private ImageView slotLogoTop;
    private ImageView slotLogoBottom;
    private ImageView slotLogoBottomLeft;
    private ImageView bannerTop;
    private ImageView bannerBottom;
    private RelativeLayout jackpotContainer;
    private ImageView jackpotBackground;
    private TextView jackpotText;
    private RelativeLayout timeRemainingContainer;
    private ImageView timeRemainingBackground;
    private TextView timeRemainingText;
    private ImageView ribbon;

    public SlotPromoCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with this cell as the attached root, so the findViewById calls below search the
        // inflated children.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cell_slot_promo, this, true);
        core = CasinoApplication.sharedApplication;

        slotBackground = (ImageView)findViewById(R.id.iv_slot_background);

        rankContainer = (LinearLayout)findViewById(R.id.ll_rank_container);
        rankText = (TextView)findViewById(R.id.tv_rank);

        futureContainer = (LinearLayout)findViewById(R.id.ll_future_container);
        futureText = (TextView)findViewById(R.id.tv_future_date);

        labelsContainer = (LinearLayout)findViewById(R.id.ll_labels_container);
        lineLabel = (TextView)findViewById(R.id.tv_lines);
        currencyIcon = (ImageView)findViewById(R.id.iv_min_bet_icon);
        minBetLabel = (TextView)findViewById(R.id.tv_min_bet);

        rewardContainer = (LinearLayout)findViewById(R.id.ll_prizes_container);
        rewardFirst = (TextView)findViewById(R.id.tv_prize_1);
        rewardSecond = (TextView)findViewById(R.id.tv_prize_2);
        rewardThird = (TextView)findViewById(R.id.tv_prize_3);

        slotLogoFull = (ImageView)findViewById(R.id.iv_slot_logo_full);
        slotLogoTop = (ImageView)findViewById(R.id.iv_slot_logo_top);
        slotLogoBottom = (ImageView)findViewById(R.id.iv_slot_logo_bottom);
        slotLogoBottomLeft = (ImageView)findViewById(R.id.iv_slot_logo_bottom_left);
        bannerTop = (ImageView)findViewById(R.id.iv_text_banner_top);
        bannerBottom = (ImageView)findViewById(R.id.iv_text_banner_bottom);
        jackpotContainer = (RelativeLayout)findViewById(R.id.rl_jackpot_container);
        jackpotBackground = (ImageView)findViewById(R.id.iv_jackpot);
        jackpotText = (TextView)findViewById(R.id.tv_jackpot);
        timeRemainingContainer = (RelativeLayout)findViewById(R.id.rl_time_remaining_container);
        timeRemainingBackground = (ImageView)findViewById(R.id.iv_time_remaining);
        timeRemainingText = (TextView)findViewById(R.id.tv_time_remaining_value);
        ribbon = (ImageView)findViewById(R.id.iv_ribbon);

        // Starts with no polling callback, so updateView does nothing until configure runs.
        reset();
    }

    /**
     * The checks are ordered: leaderboard first, then tournament, then slot machine, and within a
     * slot machine "new" wins over a jackpot value. A tournament counts as running only once its
     * start is strictly before the current server time; at equality it is still upcoming. A slot
     * machine that is neither new nor has a jackpot value, and any other promo class, falls back
     * to TYPE_NOW_PLAYING.
     */
    private int getPromoType(Promo.PromoModel promo) {
        if (promo instanceof Promo.PromoLeaderboard) {
            return TYPE_LEADERBOARD;
        }
        else if (promo instanceof Promo.PromoSlotTournament) {
            return ((Promo.PromoSlotTournament)promo).startDate < core.getCurrentServerTime() ? TYPE_IN_TOURNAMENT : TYPE_BEFORE_TOURNAMENT;
        }
        else if (promo instanceof Promo.PromoSlotMachine) {
            Promo.PromoSlotMachine slotMachine = (Promo.PromoSlotMachine)promo;
            if (slotMachine.isNew) {
                return TYPE_NEW;
            }
            else if (slotMachine.jackpotValue != null) {
                return TYPE_BIG_JACKPOT;
            }
        }
        return TYPE_NOW_PLAYING;
    }

    /**
     * Builds the window text for an upcoming tournament in the device's default time zone and
     * locale, upper-cased. Times on the hour drop their minutes, so 3:00 PM becomes "3 PM" while
     * 3:30 PM stays "3:30 PM".
     */
    private String scheduledTimeString(Date start, Date end) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
        SimpleDateFormat hourFormat = new SimpleDateFormat("h a");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        SimpleDateFormat minuteFormat = new SimpleDateFormat("m");

        String startTime = "0".equals(minuteFormat.format(start)) ? hourFormat.format(start) : timeFormat.format(start);
        String endTime = "0".equals(minuteFormat.format(end)) ? hourFormat.format(end) : timeFormat.format(end);
        String startDate = dateFormat.format(start);
        String endDate = dateFormat.format(end);

        // omit the end date when both times fall on the same day
        return startDate.equals(endDate) ? String.format("%s, %s TO %s", startDate, startTime, endTime).toUpperCase() :
                String.format("%s, %s TO %s, %s", startDate, startTime, endDate, endTime).toUpperCase();
    }

    /**
     * Counts down to the next Monday midnight Pacific time. More than a day left yields whole days
     * rounded down: 200000 seconds gives 200000 / 86400 = 2 and "2 DAYS", and 90000 gives "1 DAY".
     * At exactly 86400 seconds or less, Utility.formatHHMMSS formats the value instead.
     */
    private String timeToLeaderboardEnd() {
        // Set Monday 00:00 Pacific time as the default end date
        TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
        Calendar leaderboardEnd = new GregorianCalendar();
        leaderboardEnd.setTimeZone(tz);
        // Setting DAY_OF_WEEK stays in the current calendar week, so this Monday may already have
        // passed; the check below moves it forward.
        leaderboardEnd.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        leaderboardEnd.set(Calendar.HOUR_OF_DAY, 0);
        leaderboardEnd.set(Calendar.MINUTE, 0);
        leaderboardEnd.set(Calendar.SECOND, 0);
        leaderboardEnd.set(Calendar.MILLISECOND, 0);

        long serverTime = core.getCurrentServerTime();
        Calendar now = new GregorianCalendar();
        // getCurrentServerTime is in seconds, so it is scaled to milliseconds for the Calendar
        // comparison.
        now.setTimeInMillis(serverTime * 1000);

        // Set the time to next week if the current time has already passed this week's end date
        if (leaderboardEnd.before(now)) {
            leaderboardEnd.add(Calendar.WEEK_OF_YEAR, 1);
        }

        // Converted back to seconds so the remainder compares against the 86400-second day.
        long timeRemaining = (leaderboardEnd.getTimeInMillis() / 1000) - serverTime;
        if(timeRemaining > 86400L) {
            long days = timeRemaining / 86400L;
            return String.format("%d DAY%s", days, days > 1 ? "S" : "");
        }
        else {
            return Utility.formatHHMMSS(timeRemaining);
        }
    }

    /**
     * Clears the polling action and the jackpot timestamp so the cell stops refreshing; configure
     * sets both again.
     */
    public void reset() {
        pollingCallback = null;
        lastUpdateTimestamp = 0;
    }

    /**
     * Fills the card for one promo and replaces the click listener. The rule set for the machine
     * id is dereferenced at once, so the tech tree must know that id. Calling this again on the
     * same cell overwrites the previous polling callback and listener.
     */
    public void configure(final Activity activity, final Promo.PromoModel promo, final SlotPromoCellDelegate delegate, final ProgressBar loadingIndicator) {
        int type = getPromoType(promo);

        final int machineId = promo.getSlotMachineId();
        final SlotRuleSet rules = core.techTree.getSlotRuleSet(machineId);

        /* set common values */
        core.assetManager.setDrawable(slotBackground, "slot_logos/slot_logo_bg_" + machineId);

        lineLabel.setText(String.valueOf(rules.getMaxLines()));
        currencyIcon.setImageResource(rules.isPointOperated() ? R.drawable.diamond_ic : R.drawable.chips_ic);
        minBetLabel.setText(String.valueOf(rules.getMinBet()));

        // Dropping the old callback first stops a previous promo's countdown from running when the
        // chosen branch installs none; the timestamp starts jackpot accumulation from now.
        pollingCallback = null;
        lastUpdateTimestamp = core.getCurrentServerTime();
        
        switch (type) {
            case TYPE_LEADERBOARD:
                final Promo.PromoLeaderboard leaderboardPromo = (Promo.PromoLeaderboard)promo;
                rankText.setText(String.valueOf(leaderboardPromo.userRank));
                rankContainer.setVisibility(VISIBLE);
                futureContainer.setVisibility(GONE);
                labelsContainer.setVisibility(GONE);
                // Reward lists are read at indices 0 to 2, one per top place, so they need at
                // least three entries.
                rewardFirst.setText(Utility.formatDecimal(leaderboardPromo.leaderboardRewards.get(0).intValue(), true, true));
                rewardSecond.setText(Utility.formatDecimal(leaderboardPromo.leaderboardRewards.get(1).intValue(), true, true));
                rewardThird.setText(Utility.formatDecimal(leaderboardPromo.leaderboardRewards.get(2).intValue(), true, true));
                rewardContainer.setVisibility(VISIBLE);
                core.assetManager.setDrawable(slotLogoBottomLeft, "slot_logos/slot_logo_" + machineId);
                slotLogoFull.setVisibility(GONE);
                slotLogoTop.setVisibility(GONE);
                slotLogoBottom.setVisibility(GONE);
                slotLogoBottomLeft.setVisibility(VISIBLE);
                bannerTop.setImageResource(R.drawable.title_topspinners);
                bannerTop.setVisibility(VISIBLE);
                bannerBottom.setVisibility(GONE);
                jackpotContainer.setVisibility(GONE);
                timeRemainingContainer.setVisibility(VISIBLE);
                ((AnimationDrawable)timeRemainingBackground.getDrawable()).start();
                timeRemainingText.setText(timeToLeaderboardEnd());
                // Recomputes the weekly countdown on each updateView call.
                pollingCallback = new PollingCallback() {
                    @Override
                    public void onPoll() {
                        timeRemainingText.setText(timeToLeaderboardEnd());
                    }
                };
                ribbon.setVisibility(GONE);
                break;
            case TYPE_IN_TOURNAMENT:
                final Promo.PromoSlotTournament promoSlotTournament = (Promo.PromoSlotTournament)promo;

                rankContainer.setVisibility(GONE);
                futureContainer.setVisibility(GONE);
                labelsContainer.setVisibility(GONE);
                rewardFirst.setText(Utility.formatDecimal(promoSlotTournament.rewards.get(0).intValue(), true, true));
                rewardSecond.setText(Utility.formatDecimal(promoSlotTournament.rewards.get(1).intValue(), true, true));
                rewardThird.setText(Utility.formatDecimal(promoSlotTournament.rewards.get(2).intValue(), true, true));
                rewardContainer.setVisibility(VISIBLE);
                core.assetManager.setDrawable(slotLogoBottomLeft, "slot_logos/slot_logo_" + machineId);
                slotLogoFull.setVisibility(GONE);
                slotLogoTop.setVisibility(GONE);
                slotLogoBottom.setVisibility(GONE);
                slotLogoBottomLeft.setVisibility(VISIBLE);
                bannerTop.setImageResource(R.drawable.animation_promo_tournament_title);
                ((AnimationDrawable)bannerTop.getDrawable()).start();
                bannerTop.setVisibility(VISIBLE);
                bannerBottom.setVisibility(GONE);
                jackpotContainer.setVisibility(GONE);
                timeRemainingContainer.setVisibility(VISIBLE);
                ((AnimationDrawable)timeRemainingBackground.getDrawable()).start();
                // endDate and server time are both in seconds, so their difference is the seconds
                // left.
                timeRemainingText.setText(Utility.formatHHMMSS(promoSlotTournament.endDate - core.getCurrentServerTime()));
                // Once endDate has passed, the delegate is asked to rebuild the promos instead of
                // showing a negative countdown; the text keeps its last value.
                pollingCallback = new PollingCallback() {
                    @Override
                    public void onPoll() {
                        long timeRemaining = promoSlotTournament.endDate - core.getCurrentServerTime();
                        if (timeRemaining < 0) {
                            delegate.resetPromos();
                        }
                        else {
                            timeRemainingText.setText(Utility.formatHHMMSS(timeRemaining));
                        }
                    }
                };
                ribbon.setVisibility(GONE);
                break;
            case TYPE_BEFORE_TOURNAMENT:
                final Promo.PromoSlotTournament promoAfterTournament = (Promo.PromoSlotTournament)promo;
                rankContainer.setVisibility(GONE);
                // Start and end are server seconds, multiplied by 1000 for Date.
                futureText.setText(scheduledTimeString(new Date(promoAfterTournament.startDate * 1000L), new Date(promoAfterTournament.endDate * 1000L)));
                futureContainer.setVisibility(VISIBLE);
                labelsContainer.setVisibility(GONE);
                rewardFirst.setText(Utility.formatDecimal(promoAfterTournament.rewards.get(0).intValue(), true, true));
                rewardSecond.setText(Utility.formatDecimal(promoAfterTournament.rewards.get(1).intValue(), true, true));
                rewardThird.setText(Utility.formatDecimal(promoAfterTournament.rewards.get(2).intValue(), true, true));
                rewardContainer.setVisibility(VISIBLE);
                // An upcoming tournament puts the logo at the top and the animated title in the
                // bottom banner, the reverse of the running layout.
                core.assetManager.setDrawable(slotLogoTop, "slot_logos/slot_logo_" + machineId);
                slotLogoFull.setVisibility(GONE);
                slotLogoTop.setVisibility(VISIBLE);
                slotLogoBottom.setVisibility(GONE);
                slotLogoBottomLeft.setVisibility(GONE);
                bannerBottom.setImageResource(R.drawable.animation_promo_tournament_title);
                ((AnimationDrawable)bannerBottom.getDrawable()).start();
                bannerTop.setVisibility(GONE);
                bannerBottom.setVisibility(VISIBLE);
                jackpotContainer.setVisibility(GONE);
                timeRemainingContainer.setVisibility(GONE);
                ribbon.setVisibility(GONE);
                break;
            default:
                // TYPE_NOW_PLAYING, TYPE_NEW and TYPE_BIG_JACKPOT all land here, and the cast
                // requires a PromoSlotMachine.
                final Promo.PromoSlotMachine slotMachinePromo = (Promo.PromoSlotMachine)promo;


                rankContainer.setVisibility(GONE);
                futureContainer.setVisibility(GONE);
                labelsContainer.setVisibility(VISIBLE);

                rewardContainer.setVisibility(GONE);
                bannerTop.setVisibility(GONE);
                bannerBottom.setVisibility(GONE);

                slotLogoBottom.setVisibility(GONE);
                slotLogoBottomLeft.setVisibility(GONE);

                // The jackpot box depends on the rule set and the promo's rate, not on the type,
                // so the BIG_JACKPOT ribbon and the jackpot box are decided independently.
                if (rules.isJackpot() && slotMachinePromo.jackpotRate != null) {
                    core.assetManager.setDrawable(slotLogoTop, "slot_logos/slot_logo_" + machineId);
                    slotLogoFull.setVisibility(GONE);
                    slotLogoTop.setVisibility(VISIBLE);

                    // A fresh Jackpot holds this card's running value, so the polling callback
                    // grows it without reassigning the promo's fields.
                    final Jackpot jackpot = new Jackpot();
                    jackpot.rate = slotMachinePromo.jackpotRate;
                    jackpot.value = slotMachinePromo.jackpotValue;

                    // scale the jackpot to the highest bet the user has unlocked
                    if (rules.getJackpotType() == 3) {
                        // Starts at 1 and ends as the largest bet level inside minBet to maxBet
                        // whose unlock achievement the user holds.
                        long highestUnlockedBet = 1;
                        for (BetLevel betLevel : core.techTree.getBetLevels()) {
                            if ((betLevel.betAmount >= rules.minBet)
                                    && (betLevel.betAmount <= rules.maxBet)
                                    && core.currentUser.hasUserAchievement(betLevel.unlockAchievementId, betLevel.unlockAchievementLevel)
                                    && ((betLevel.betAmount > highestUnlockedBet))) {
                                highestUnlockedBet = betLevel.betAmount;
                            }
                        }
                        // Value and rate are scaled by highestUnlockedBet / maxBet in float, then
                        // truncated. For example, an unlocked bet of 100 against a maxBet of 1000
                        // turns a value of 5000000 into 500000 and a rate of 2000 into 200. With
                        // no unlocked level, the factor is 1 / maxBet.
                        jackpot.value = (long)(jackpot.value * ((float)highestUnlockedBet / (float)rules.maxBet));
                        jackpot.rate = (int)(jackpot.rate * ((float)highestUnlockedBet / (float)rules.maxBet));
                    }
                    jackpotContainer.setVisibility(VISIBLE);
                    jackpotText.setText(Utility.formatDecimal(jackpot.value, false));

                    if (rules.isPointOperated()) {
                        jackpotBackground.setImageResource(R.drawable.animation_slot_diamond_jackpot_background);
                    }
                    else {
                        jackpotBackground.setImageResource(R.drawable.animation_slot_jackpot_background);
                    }
                    ((AnimationDrawable)jackpotBackground.getDrawable()).start();

                    // Adds the rate times the seconds elapsed since lastUpdateTimestamp, then
                    // moves the timestamp forward; a rate of 200 and 3 seconds since the last poll
                    // add 600. The first poll counts from the configure call.
                    pollingCallback = new PollingCallback() {
                        @Override
                        public void onPoll() {
                            long timeInterval = core.getCurrentServerTime() - lastUpdateTimestamp;
                            jackpot.value += jackpot.rate * timeInterval;
                            lastUpdateTimestamp = core.getCurrentServerTime();
                            jackpotText.setText(Utility.formatDecimal(jackpot.value, false));
                        }
                    };
                }
                else {
                    core.assetManager.setDrawable(slotLogoFull, "slot_logos/slot_logo_" + machineId);
                    slotLogoFull.setVisibility(VISIBLE);
                    slotLogoTop.setVisibility(GONE);

                    jackpotContainer.setVisibility(GONE);
                    // Without a jackpot there is nothing to refresh.
                    pollingCallback = null;
                }
                timeRemainingContainer.setVisibility(GONE);

                if (type == TYPE_BIG_JACKPOT) {
                    ribbon.setImageResource(R.drawable.ribbon_big_jackpot);
                }
                else if (type == TYPE_NEW) {
                    ribbon.setImageResource(R.drawable.ribbon_new);
                }
                else {
                    ribbon.setImageResource(R.drawable.ribbon_now_playing);
                }
                ribbon.setVisibility(VISIBLE);
                break;
        }

        // The listener captures this promo, its rules and the delegate, and ignores taps unless
        // the user is logged in. A leaderboard promo is passed as the LeaderboardPreview the
        // delegate builds its callback from; any other promo joins the machine's room after the
        // loading indicator is shown.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (core.isLoggedIn()) {
                    loadingIndicator.setVisibility(VISIBLE);
                    core.mediaManager.playClick();
                    if (promo instanceof Promo.PromoLeaderboard) {
                        Promo.PromoLeaderboard selectedLeaderboardPromo = (Promo.PromoLeaderboard)promo;
                        core.leaderboardManager.getLeaderboard(2, selectedLeaderboardPromo.leaderboardType, delegate.getLeaderboardCallback(selectedLeaderboardPromo));
                    }
                    else {
                        core.slotsManager.joinRoom(activity, rules, null, loadingIndicator, delegate.getJoinSlotRoomCallback(rules));
                    }
                }
            }
        });
    }

    /**
     * Runs the current polling action once. Call it periodically; the jackpot gain follows the
     * real gap through lastUpdateTimestamp, not a fixed step.
     */
    public void updateView() {
        if (pollingCallback != null) pollingCallback.onPoll();
    }

    private interface PollingCallback {
        void onPoll();
    }

    /**
     * Implemented by the host of the cells: resetPromos runs when a running tournament's countdown
     * passes its end, and the two getters supply the callbacks used on tap.
     */
    public interface SlotPromoCellDelegate {
        void resetPromos();
        SlotsManager.SlotsCallback getJoinSlotRoomCallback(SlotRuleSet slotRuleSet);
        RemoteClient.Callback<Leaderboard> getLeaderboardCallback(LeaderboardPreview leaderboardPreview);
    }
}

/*
 * Fills a ListView with one slot machine cell per SlotRuleSet and keeps each cell's jackpot
 * counter, tournament countdown and happy-hour timer moving. addObjects admits active machines
 * that are not already listed and re-sorts the list. getView inflates or recycles a cell, resets
 * it, fills its static content, and then hands the changing parts to updateContent.
 * setupJackpotInfo fetches jackpot values through slotDetailsCallback, and setupTournamentTimes
 * seeds one countdown per tournament machine id. Repeated calls to updateViews advance jackpots
 * and tournament time left, then refresh only the visible rows.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotRuleSet;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlotMachineAdapter extends BaseAdapter<SlotRuleSet> {
    private static final String TAG = SlotMachineAdapter.class.getCanonicalName();
    /**
     * Jackpot per slot id. The server callback replaces the whole map, and updateJackpots advances
     * the values in place. Cells read it only while finishedJackpotSetup is true.
     */
    private Map<Integer, Jackpot> jackpots = new HashMap<>();
    /**
     * Countdown per slot machine id. setupTournamentTimes fills it and updateTournaments keeps it
     * current.
     */
    private Map<Integer, Times> tournamentTimes = new HashMap<>();
    /**
     * Server time of the last jackpot advance. The gap between now and this value is multiplied by
     * each jackpot's rate on the next advance.
     */
    private int lastUpdateTimestamp = 0;
    /**
     * False from setupJackpotInfo until the callback succeeds. While it is false, cells hide
     * jackpots and updateJackpots does nothing, which also covers a fetch that is pending or has
     * failed.
     */
    private boolean finishedJackpotSetup = false;
    private CasinoApplication core;

    /**
     * core is the application singleton, read throughout for tournaments, assets, user state and
     * server time.
     */
    public SlotMachineAdapter(Context context, List<SlotRuleSet> list) {
        super(context, R.layout.cell_slot_machine, list);
        this.context = context;
        core = CasinoApplication.sharedApplication;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        ViewHolder holder;

        // Takes a cell and fills it with content
        if (convertView == null) {
            // Only a freshly inflated row gets a new ViewHolder. A recycled row reuses the one
            // stored in its tag, so both paths read the holder back from the tag below.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.cell_slot_machine, parent, false);
            holder = new ViewHolder();

            holder.background = (ImageView) row.findViewById(R.id.iv_background);
            holder.slotBackground = (ImageView) row.findViewById(R.id.iv_slot_background);
            holder.slotLogo = (ImageView) row.findViewById(R.id.iv_slot_logo);
            holder.currencyIcon = (ImageView) row.findViewById(R.id.iv_min_bet_icon);
            holder.minBetLabel = (TextView) row.findViewById(R.id.tv_min_bet);
            holder.minBetDescLabel = (TextView) row.findViewById(R.id.tv_min_bet_desc);
            holder.lineLabel = (TextView) row.findViewById(R.id.tv_lines);
            holder.labelsContainer = row.findViewById(R.id.ll_labels_container);
            holder.currentPlaying = (ImageView) row.findViewById(R.id.iv_now_playing);
            holder.jackpotContainer = row.findViewById(R.id.rl_jackpot_container);
            holder.jackpotImage = (ImageView) row.findViewById(R.id.iv_jackpot);
            holder.jackpotLabel = (TextView) row.findViewById(R.id.tv_jackpot);
            holder.lockedContainer = row.findViewById(R.id.ll_locked_container);
            holder.lockedIcon = (ImageView) row.findViewById(R.id.iv_locked_icon);
            holder.unlockLevelLabel = (TextView) row.findViewById(R.id.tv_unlock_level);
            holder.diamondPurchaseIcon = (ImageView) row.findViewById(R.id.iv_diamond_purchase_icon);
            holder.slotPriceLabel = (TextView) row.findViewById(R.id.tv_slot_price);
            holder.slotPriceContainer = row.findViewById(R.id.rl_slot_price_container);
            holder.orText = (TextView) row.findViewById(R.id.tv_or_text);
            holder.loadingIcon = (ImageView) row.findViewById(R.id.iv_loading_icon);
            holder.frameBackground = (ImageView) row.findViewById(R.id.iv_frame_background);
            holder.tournamentContainer = row.findViewById(R.id.rl_tournament_container);
            holder.tournamentTimeTitle = (TextView) row.findViewById(R.id.tv_tournament_time_title);
            holder.tournamentTimeText = (TextView) row.findViewById(R.id.tv_tournament_time_text);
            holder.tournamentRewardTitle = (TextView) row.findViewById(R.id.tv_tournament_reward_title);
            holder.tournamentRewardIcon = (ImageView) row.findViewById(R.id.iv_tournament_reward_icon);
            holder.tournamentRewardText = (TextView) row.findViewById(R.id.tv_tournament_reward_text);
            holder.happyHourContainer = row.findViewById(R.id.ll_happy_hour_container);
            holder.happyHourTimerText = (TextView) row.findViewById(R.id.tv_happy_hour_timer);

            row.setTag(holder);
        }
        else {
            row = convertView;
        }

        // Puts data into cell that was just loaded
        SlotRuleSet slot = getItem(position);
        holder = (ViewHolder) row.getTag();

        boolean isUnlocked = GameChoice.unlocked(slot);

        // Reset to defaults
        holder.currentPlaying.setVisibility(View.GONE);
        // A recycled row may still carry the previous slot's now-playing mark, loading icon, lock
        // or dimmed alpha. updateContent turns the now-playing mark and the loading icon on but
        // never off, so they must be cleared here.
        holder.lockedIcon.setVisibility(View.GONE);
        holder.lockedContainer.setVisibility(View.GONE);
        holder.loadingIcon.setVisibility(View.GONE);
        holder.slotLogo.setVisibility(View.VISIBLE);
        holder.slotLogo.setAlpha(255);
        holder.slotBackground.setAlpha(255);

        // A coming-soon cell blanks all bet text and shows a fixed background with no logo. The
        // jackpot and highlight logic below also skips it.
        if(slot.isComingSoon()) { // Coming soon behaviour
            holder.labelsContainer.setVisibility(View.GONE);
            holder.currencyIcon.setVisibility(View.INVISIBLE);
            holder.minBetLabel.setText("");
            holder.lineLabel.setText("");
            holder.unlockLevelLabel.setText("");
            holder.slotBackground.setImageResource(R.drawable.bg_comingsoon);
            holder.slotLogo.setVisibility(View.GONE);
        }
        else { // Games
            holder.labelsContainer.setVisibility(View.VISIBLE);
            holder.currencyIcon.setVisibility(View.VISIBLE);

            // Choose appropriate label for cell
            if(slot.isPointOperated()) {
                holder.currencyIcon.setImageResource(R.drawable.diamond_ic);
                holder.minBetDescLabel.setText("BET");
            }
            else {
                holder.currencyIcon.setImageResource(R.drawable.chips_ic);
                holder.minBetDescLabel.setText("MIN BET");
            }

            holder.minBetLabel.setText(String.valueOf(slot.getMinBet()));
            holder.lineLabel.setText(String.valueOf(slot.getMaxLines()));

            // Artwork is looked up by slot id, so id 7 loads slot_logos/slot_logo_bg_7 and
            // slot_logos/slot_logo_7, with bg_loading and blank_img passed alongside.
            core.assetManager.setDrawable(holder.slotBackground, "slot_logos/slot_logo_bg_" + slot.getId(), R.drawable.bg_loading);
            core.assetManager.setDrawable(holder.slotLogo, "slot_logos/slot_logo_" + slot.getId(), R.drawable.blank_img);
        }

        // Jackpot value label
        if(slot.getJackpotType() != 0 && finishedJackpotSetup && !slot.isComingSoon()) {
            // Type 0 has no jackpot section. Types 1 and 3 take jackpot_cell and any other type
            // takes jackpot_diamond_cell, so type 2 picks the diamond image.
            holder.jackpotContainer.setVisibility(View.VISIBLE);
            holder.jackpotLabel.setText(Utility.formatDecimal(jackpots.get(slot.getId()).value, false));

            if (slot.getJackpotType() != 1 && slot.getJackpotType() != 3) {
                holder.jackpotImage.setImageResource(R.drawable.jackpot_diamond_cell);
            } else {
                holder.jackpotImage.setImageResource(R.drawable.jackpot_cell);
            }
        }
        else {
            holder.jackpotContainer.setVisibility(View.GONE);
        }

        // Setup tournament time
        SlotTournament tournament = core.getActiveTournament(slot.getId());
        // A countdown counts only while the machine also has an active tournament. Otherwise
        // remainingTime stays 0 and the cell gets the regular or happy-hour frame.
        Times tournamentTime = tournamentTimes.get(slot.getId());

        long remainingTime = 0;
        if(tournamentTime != null && tournament != null) {
            remainingTime = tournamentTime.getRemainingTime();
        }

        // The title and the first reward are set here once per bind. The ticking time text is set
        // in updateContent on every refresh.
        if(remainingTime > 0) {
            holder.tournamentTimeTitle.setText("TIME LEFT");
            if(tournament.rewards.size() > 0) {
                holder.tournamentRewardText.setText(Utility.formatDecimal(tournament.rewards.get(0), true, 5, 2));
            }
        }

        // Replaces the jackpot image chosen above with an animated background. The cast on the
        // next line relies on this drawable being an AnimationDrawable.
        if(slot.getJackpotType() == 2) {
            holder.jackpotImage.setImageResource(R.drawable.animation_slot_diamond_jackpot_background);
        }
        else {
            holder.jackpotImage.setImageResource(R.drawable.animation_slot_jackpot_background);
        }

        // Stored so updateContent can start or stop the jackpot animation without reading the
        // drawable again.
        holder.jackpotImageAnimation = (AnimationDrawable) holder.jackpotImage.getDrawable();

        // Call the content updater
        boolean hasJackpots = slot.getJackpotType() != 0 && !slot.isComingSoon() && finishedJackpotSetup;

        // Uses the same condition as the jackpot label above. A null jackpot tells updateContent
        // to hide the section and stop its animation.
        Jackpot jackpot = null;

        if(hasJackpots) {
            jackpot = jackpots.get(slot.getId());
        }

        updateContent(holder, remainingTime, slot, jackpot, isUnlocked);

        return row;
    }

    /**
     * Caches a cell's child views in the row tag, so binds and timed refreshes avoid repeated
     * findViewById lookups.
     */
    private static class ViewHolder {
        ImageView background;
        ImageView slotBackground;
        ImageView slotLogo;
        ImageView currencyIcon;
        TextView minBetLabel;
        TextView minBetDescLabel;
        TextView lineLabel;
        View labelsContainer;
        ImageView currentPlaying;
        View jackpotContainer;
        ImageView jackpotImage;
        TextView jackpotLabel;
        View lockedContainer;
        ImageView lockedIcon;
        TextView unlockLevelLabel;
        ImageView diamondPurchaseIcon;
        TextView slotPriceLabel;
        View slotPriceContainer;
        TextView orText;
        View tournamentContainer;
        TextView tournamentTimeTitle;
        TextView tournamentTimeText;
        TextView tournamentRewardTitle;
        TextView tournamentRewardText;
        ImageView tournamentRewardIcon;
        ImageView loadingIcon;
        ImageView frameBackground;
        View happyHourContainer;
        TextView happyHourTimerText;

        private AnimationDrawable jackpotImageAnimation;
    }

    /**
     * Adds each incoming machine not already present, checked with contains and therefore
     * SlotRuleSet equality. It skips inactive machines and any that require a version above 253,
     * and returns on null input. Sorting and notifyDataSetChanged run only when at least one
     * machine was added.
     */
    @Override
    public void addObjects(List<SlotRuleSet> objectList) {
        boolean madeChange = false;
        if(objectList == null) {
            return;
        }
        for(final SlotRuleSet slotRuleSet : objectList) { // Check all slots to see if its slot machine is already in list & active
            if(!this.objects.contains(slotRuleSet)) {
                if(!slotRuleSet.isActive() || slotRuleSet.getRequiredAndroidVersion() > 253) { // Reject if machine is not active or requires too high of a version
                    continue;
                }

                madeChange = true;
                this.objects.add(slotRuleSet); // Add machine to list
            }
        }

        if(madeChange) {
            // Puts machines with an active tournament first. Next, while happy hour is active,
            // come point-operated machines, then the rest by ascending sortIndex. With happy hour
            // on, a tournament machine at sortIndex 9 precedes a point-operated one at 1, which
            // precedes a chip machine at 0.
            Collections.sort(this.objects, new Comparator<SlotRuleSet>() { // Sorts machines based upon sortIndex & tournaments
                @Override
                public int compare(SlotRuleSet slot1, SlotRuleSet slot2) {
                    SlotTournament slotTournament1 = core.getActiveTournament(slot1.getId());
                    SlotTournament slotTournament2 = core.getActiveTournament(slot2.getId());

                    if(slotTournament1 != null && slotTournament2 == null) {
                        return -1;
                    }
                    else if(slotTournament2 != null && slotTournament1 == null) {
                        return 1;
                    }

                    boolean hh1 = false;
                    boolean hh2 = false;

                    if(core.currentUser.isHappyHourActive() && slot1.isPointOperated()) {
                        hh1 = true;
                    }

                    if(core.currentUser.isHappyHourActive() && slot2.isPointOperated()) {
                        hh2 = true;
                    }

                    if(hh1 && !hh2) {
                        return -1;
                    } else if(!hh1 && hh2) {
                        return 1;
                    }

                    int sortIndex1 = slot1.sortIndex;
                    int sortIndex2 = slot2.sortIndex;

                    if(sortIndex1 < sortIndex2) {
                        return -1;
                    } else if(sortIndex1 == sortIndex2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            this.notifyDataSetChanged(); // Lets android know data was updated
        }
    }

    /**
     * Clears jackpot state before the request, so cells hide jackpots until slotDetailsCallback
     * installs the server's map.
     */
    public void setupJackpotInfo() {
        finishedJackpotSetup = false;
        jackpots.clear();

        // Wants slot details from server
        core.slotsManager.getSlotDetails(slotDetailsCallback);
    }

    /**
     * Creates a fresh Times for each tournament in core.slotTournaments, keyed by machine id. A
     * later tournament with the same id overwrites an earlier one, and nothing here removes
     * entries for tournaments that have ended.
     */
    public void setupTournamentTimes() {
        for(SlotTournament tournament : core.slotTournaments) { // Check all tournaments
            long offsetMilliseconds = tournament.endDate - core.getCurrentServerTime(); // Time left for current tournament
            tournamentTimes.put(tournament.slotMachineId, new Times(tournament.endDate, offsetMilliseconds)); // Put a tournament and its times into map with its id
        }
    }
    /**
     * Grows each jackpot linearly by adding rate times the server-time gap since
     * lastUpdateTimestamp, then moves the timestamp to now. With rate 3 and a gap of 20, a jackpot
     * gains 60.
     */
    private void updateJackpots() {
        if(!finishedJackpotSetup) {
            return;
        }
        int seconds = core.getCurrentServerTime() - lastUpdateTimestamp;
        for(Map.Entry<Integer, Jackpot> jackpot : jackpots.entrySet()) { // Increment all jackpot values by their rate * elapsed time
            jackpot.getValue().value += (long) jackpot.getValue().rate * seconds;
        }
        lastUpdateTimestamp = core.getCurrentServerTime();
    }

    /**
     * Advances the shared jackpot and tournament state first, so every visible row refreshed in
     * this pass reads the same updated values.
     */
    public void updateViews(ListView listView) {
        updateJackpots(); // Update all jackpot values
        updateTournaments(); // Update all tournament times

        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        for(int i = firstVisible; i <= lastVisible; i++) {
            updateView(i, listView);
        }
    }

    /**
     * Converts an adapter position to a child index by subtracting the first visible position,
     * since ListView children cover only on-screen rows. Position 12 with first visible 10 maps to
     * child 2.
     */
    private void updateView(int pos, final ListView listView) {
        final View row = listView.getChildAt(pos - listView.getFirstVisiblePosition());

        if(row == null) {
            return;
        }

        final SlotRuleSet slot = getItem(pos);
        final ViewHolder holder = (ViewHolder) row.getTag();

        if(slot == null || holder == null) { // No slot/holder associated with current position
            return;
        }

        SlotTournament tournament = core.getActiveTournament(slot.getId());
        Times tournamentTime = tournamentTimes.get(slot.getId());

        long remainingTime = 0;

        if(tournamentTime != null && tournament != null) { // Get remaining tournament time if exists
            remainingTime = tournamentTime.getRemainingTime();
        }

        boolean hasJackpots = slot.getJackpotType() != 0 && !slot.isComingSoon() && finishedJackpotSetup;

        // Computed values are copied into finals before posting, so the deferred update shows what
        // was calculated at this moment.
        final long time = remainingTime;
        final Jackpot jackpot;
        if(hasJackpots) { // Get jackpots if exists
            jackpot = jackpots.get(slot.getId());
        }
        else {
            jackpot = null;
        }

        final boolean unlocked = GameChoice.unlocked(slot);

        // Queues the update on the row's message queue instead of running it inline.
        row.post(new Runnable() { // Calls content updater
            @Override
            public void run() {
                updateContent(holder, time, slot, jackpot, unlocked);
            }
        });
    }

    /**
     * Sets the parts of a cell that change over time. The tournament frame applies while time
     * remains. Otherwise a point-operated machine gets the happy-hour frame during happy hour, and
     * any other cell gets the plain background. It then shows the cell as unlocked or locked and
     * fills or hides the jackpot.
     */
    private void updateContent(ViewHolder holder, long remainingTime, SlotRuleSet selectedTrack, Jackpot jackpot, boolean unlocked) {
        // updating the background
        if(remainingTime > 0) { // Updates tournament frame
            holder.background.setVisibility(View.GONE);
            holder.tournamentContainer.setVisibility(View.VISIBLE);
            holder.tournamentTimeText.setText(Utility.formatHHMMSS(remainingTime));
            holder.frameBackground.setVisibility(View.VISIBLE);
            holder.frameBackground.setImageResource(R.drawable.animation_slot_tournament_background);

            ((AnimationDrawable) holder.frameBackground.getDrawable()).start();
        }
        else if(!selectedTrack.isComingSoon() && selectedTrack.isPointOperated() && core.currentUser.isHappyHourActive()) { // Updates happy hour frame
            holder.background.setVisibility(View.VISIBLE);
            holder.tournamentContainer.setVisibility(View.GONE);
            holder.frameBackground.setVisibility(View.VISIBLE);
            holder.frameBackground.setImageResource(R.drawable.animation_happy_hour_frame);

            ((AnimationDrawable) holder.frameBackground.getDrawable()).start();
        }
        else { // Updates regular frame
            holder.background.setVisibility(View.VISIBLE);
            holder.tournamentContainer.setVisibility(View.GONE);
            holder.frameBackground.setVisibility(View.GONE);

            ((AnimationDrawable) holder.frameBackground.getDrawable()).stop();
        }

        if(selectedTrack.isComingSoon()) { // No highlight for coming soon
            holder.happyHourContainer.setVisibility(View.GONE);
        }
        else if(unlocked || core.currentUser.hasUserAchievement(selectedTrack.getUnlockAchievementId())) { // Checks if machine should be available or not
            // A machine is available if GameChoice reports it unlocked or the user holds its
            // unlock achievement. The last played machine id is read from default preferences
            // under last_machine, with -1 when absent.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int lastMachine = prefs.getInt("last_machine", -1);

            if(lastMachine == selectedTrack.getId()) { // Checks if machine is "now playing" & marks it accordingly
                holder.currentPlaying.setVisibility(View.VISIBLE);
            }

            holder.slotLogo.setAlpha(255);
            holder.slotBackground.setAlpha(255);

            if(!core.assetManager.isMachineDownloaded(selectedTrack)) { // Downloading sign
                holder.loadingIcon.setVisibility(View.VISIBLE);
            }

            holder.lockedIcon.setVisibility(View.GONE);
            holder.lockedContainer.setVisibility(View.GONE);

            if(selectedTrack.isPointOperated() && core.currentUser.isHappyHourActive()) { // Checking valid time for happy hour for diamond machines
                holder.happyHourContainer.setVisibility(View.VISIBLE);
                holder.happyHourTimerText.setText(Utility.formatHHMMSS(core.currentUser.happyPeriod.remainingTime()));
            } else { // No happy hour for this machine
                holder.happyHourContainer.setVisibility(View.GONE);
            }
        }
        else { // Machine is still locked
            // A locked cell shows the unlock level, and also the price when the achievement set
            // has one for that level. Its logo and background are dimmed to alpha 102 of 255.
            AchievementSet achievementSet = core.techTree.getAchievementSet(selectedTrack.getUnlockAchievementId());

            Integer unlockLevel = achievementSet.getUnlockSlotLevel(selectedTrack.getUnlockAchievementLevel());
            Integer price = achievementSet.getPurchasePrice(selectedTrack.getUnlockAchievementLevel());

            // Content setup
            holder.lockedIcon.setVisibility(View.VISIBLE);
            holder.lockedContainer.setVisibility(View.VISIBLE);
            holder.happyHourContainer.setVisibility(View.GONE);

            if(price != null) { // Checks price to show
                holder.slotPriceContainer.setVisibility(View.VISIBLE);
                holder.slotPriceLabel.setText(String.format("%d", price));
            }
            else {
                holder.slotPriceContainer.setVisibility(View.GONE);
            }

            holder.unlockLevelLabel.setText(String.format("LV%d", unlockLevel));

            holder.slotBackground.setAlpha(102);
            holder.slotLogo.setAlpha(102);
        }

        // The displayed value starts from the jackpot's value as advanced by updateJackpots.
        if(jackpot != null) {
            long initialValue = jackpot.value;

            // Type 3 shows only the share of the jackpot matching the highest bet the user has
            // unlocked within this machine's bet range, computed as value times maxBetAchieved
            // divided by maxBet in integer math. For example, value 1,000,000 with maxBet 1000 and
            // a best unlocked bet of 500 shows 500,000. With no qualifying level the factor stays
            // 1, so that case shows 1,000.
            if(selectedTrack.getJackpotType() == 3) { // Progressive jackpot value configuration
                int maxBetAchieved = 1;
                for(BetLevel betLevel : core.techTree.getBetLevels()) {
                    if(betLevel.betAmount >= selectedTrack.minBet && betLevel.betAmount <= selectedTrack.maxBet) {
                        if(core.currentUser.hasUserAchievement(betLevel.unlockAchievementId, betLevel.unlockAchievementLevel)) {
                            if(betLevel.betAmount > maxBetAchieved) {
                                maxBetAchieved = betLevel.betAmount;
                            }
                        }
                    }
                }

                initialValue = (initialValue * maxBetAchieved) / selectedTrack.maxBet; // Unlocked incrementaly based on what's been achieved
            }

            holder.jackpotLabel.setText(Utility.formatDecimal(initialValue, false));
            holder.jackpotContainer.setVisibility(View.VISIBLE);
            holder.jackpotImageAnimation.start();
        }
        else {
            holder.jackpotContainer.setVisibility(View.GONE);
            holder.jackpotImageAnimation.stop();
        }
    }

    /**
     * Recomputes each countdown as end time minus current server time, floored at 0. A tournament
     * that has ended therefore reads as no time left, and its cell falls back to the regular
     * frame.
     */
    public void updateTournaments() {
        for(Map.Entry<Integer, Times> time : tournamentTimes.entrySet()) {
            long endTime = tournamentTimes.get(time.getKey()).getEndTime();
            long remainingTime = endTime - core.getCurrentServerTime();

            if(remainingTime < 0) {
                remainingTime = 0;
            }

            tournamentTimes.get(time.getKey()).setRemainingTime(remainingTime);
        }
    }

    /**
     * On success, the server's map replaces the local one, the growth clock restarts from now and
     * the flag enables jackpot display. On failure only a log line is written, so jackpots stay
     * hidden until setupJackpotInfo runs again.
     */
    private RemoteClient.Callback<Map<Integer, Jackpot>> slotDetailsCallback = new RemoteClient.Callback<Map<Integer, Jackpot>>() { // Callback from server with slot details
        @Override
        public void onSuccess(Map<Integer, Jackpot> result) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully got slot details.");
            jackpots = result; // Update jackpots

            lastUpdateTimestamp = core.getCurrentServerTime();
            finishedJackpotSetup = true;
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.d(TAG, "Failed to get slot details: " + failure.friendlyMessage);
        }
    };

    /**
     * One layout serves every row, so any recycled view fits any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }
}

/*
 * Holds the outcome of one spin as received in JSON: reel strings, win type and amounts, the bank
 * account, and optional bonus, free-spin, jackpot, tournament, leaderboard, happy-period and
 * pandora data. After the generic Model load, loadFromJSON turns the raw winResults array into
 * WinLine objects and rebuilds userAchievements from the user_achievements key. Code that reads
 * the results should use winLines, which exists only after a load, rather than parse winResults
 * again.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.Pair;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotResult extends Model {
    public static final int NO_WIN = 0;
    public static final int BIG_WIN = 2;
    public static final int STANDARD_WIN = 1;
    public static final int JACKPOT_WIN = 3;
    public static final int POINTS_JACKPOT_WIN = 4;
    public static final int SCALED_JACKPOT_WIN = 5;

    /**
     * Integer codes that can appear in the pandoraMode field.
     */
    public final class PandoraMode {
        public static final int NONE = 0;
        public static final int WILD = 1;
        public static final int MULTIPLIER = 2;
    }

    public ImmutableList<String> reels;
    public String winType;
    public BankAccount bankAccount;
    /**
     * Built from winResults in loadFromJSON and empty when winResults has no entries.
     */
    @JsonModel.NotJson
    public ArrayList<WinLine> winLines;
    public JSONArray winResults;
    public long winAmount;
    public long winPointsAmount;
    @JsonModel.Optional public String bonusGame;
    @JsonModel.Optional public int freeSpins;
    @JsonModel.Optional public int freeSpinsWinningsTotal;
    @JsonModel.Optional public UserLeaderboardInfo tournamentInfo;
    @JsonModel.Optional public Jackpot jackpot;
    @JsonModel.Optional public SlotGameUpdate slotGameUpdate;

    @JsonModel.NotJson
    public boolean usedWild;
    @JsonModel.NotJson
    public Integer biggestWinTile;

    @JsonModel.Optional public int nextLevelAmount;
    public List<UserAchievement> userAchievements;
    @JsonModel.Optional public ShareReward shareReward;

    @JsonModel.Optional public ImmutableList<UserLeaderboardInfo> leaderboardInfo;

    @JsonModel.Optional public Integer happyPeriodMultiplier;

    @JsonModel.Optional public Integer pandoraMode;
    @JsonModel.Optional public Long pandoraWinAmount;
    @JsonModel.Optional public Integer pandoraMultiplier;
    @JsonModel.Optional public Long pandoraProgress;

    /**
     * Any JSONException while reading a win entry or the achievements list is rethrown as a
     * ModelException. A single malformed entry therefore fails the whole load instead of being
     * skipped.
     */
    protected synchronized void loadFromJSON(JSONObject rawJsonValues) throws ModelException {
        super.loadFromJSON(rawJsonValues);

        // A new list is created on every load, so loading into the same object again replaces the
        // old lines instead of appending to them.
        winLines = new ArrayList<>();
        try {
            //parse the raw win results into WinLine objects
            for(int i = 0; i < winResults.length(); i++) {
                JSONArray array = winResults.getJSONArray(i);
                WinLine line = new WinLine();
                // WinLine has no initializer for anims, so the list must exist before
                // getAnims().add is called below.
                line.anims = new ArrayList<>();
                if("null".equals(array.getString(0))) {
                    line.lineId = -1;
                } else {
                    line.lineId = array.getInt(0);
                }
                JSONArray tilePositions = array.getJSONArray(1);
                for(int tilePos = 0; tilePos < tilePositions.length(); tilePos++) {
                    JSONArray pair = tilePositions.getJSONArray(tilePos);
                    line.getAnims().add(new Pair<>(pair.getInt(0), pair.getInt(1)));
                }
                winLines.add(line);
            }

            // isNull is true both when the key is missing and when it holds JSON null, and either
            // case leaves userAchievements null. The assignment also replaces whatever the generic
            // load stored in the field.
            if(!rawJsonValues.isNull("user_achievements")) {
                userAchievements = JSONObjects.buildList(rawJsonValues.getJSONArray("user_achievements"), UserAchievement.class);
            } else {
                userAchievements = null;
            }
        } catch(JSONException e) {
            throw new ModelException("Unable to read result", e);
        }
    }
}

/*
 * Holds one slot machine's rules and catalogue settings as loaded through the Model base: titles
 * and descriptions, asset and Android version requirements, bet and line limits, sort order,
 * feature flags, jackpot type, unlock achievement and pandora settings. Getters return the fields
 * directly, except for the minimum asset version. That value is reported as 0 for rule sets whose
 * id is in forceBundledMachine, unless a caller passes true to the overload to get the configured
 * value.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SlotRuleSet extends Model implements Serializable, ata.crayfish.casino.interfaces.slots.SlotRuleSet {

    private static final long serialVersionUID = 43;
    public String title;
    public String payTableDescription;
    public int assetVersion;
    public int minRequiredAssetVersion;
    @JsonModel.Optional
    public int requiredAndroidVersion;
    public int minBet;
    public int defaultBet;
    public int minLines;
    public int maxLines;
    public int sortIndex;
    public boolean comingSoon;
    public boolean bonusReplayable;
    public boolean active;
    public boolean communityBonus;
    public boolean pointOperated;
    public boolean itemCollect;
    @JsonModel.Optional
    public String introDescription;
    public int jackpotType;
    @Deprecated
    public boolean jackpot;
    public int unlockAchievementId;
    public int unlockAchievementLevel;
    public int maxBet;

    @JsonModel.Optional
    public int id;
    @JsonModel.Optional
    public Integer pandoraProgressNeeded;

    @JsonModel.Optional
    public Map<String, Integer> pandoraModes = new HashMap<>();

    // machines whose bundled assets are always used
    private static final Set<Integer> forceBundledMachine
    = new HashSet<Integer>(Arrays.asList(
        55
    ));

    public SlotRuleSet() { super();}

    public int getUnlockAchievementId() {return unlockAchievementId;}
    public String getPayTableDescription() {return payTableDescription;}
    public int getMaxBet() {return maxBet;}
    public int getUnlockAchievementLevel() {return unlockAchievementLevel;}
    /**
     * For id 55 with minRequiredAssetVersion 12 this returns 0; for any id not in the set it
     * returns 12. The null check guards the static set.
     */
    public int getMinRequiredAssetVersion() {return (forceBundledMachine != null && forceBundledMachine.contains(id))?0:minRequiredAssetVersion;}
    /**
     * Passing true skips the forced-bundle rule: for id 55 and minRequiredAssetVersion 12 it
     * returns 12, while passing false returns 0.
     */
    public int getMinRequiredAssetVersion(boolean overrideForAssetDownloader) {return (overrideForAssetDownloader)?minRequiredAssetVersion:getMinRequiredAssetVersion();}
    public int getRequiredAndroidVersion() {return requiredAndroidVersion;}
    public int getMinBet() {return minBet;}
    public int getMinLines() {return minLines;}
    public int getMaxLines() {return maxLines;}
    public int getDefaultBet() {return defaultBet;}
    public boolean isComingSoon() {
        return comingSoon;
    }
    public boolean isBonusReplayable() {return bonusReplayable;}
    public boolean isActive() {return active;}
    public boolean isJackpot() {return jackpot;}
    public boolean isCommunityBonus() {return communityBonus;}
    public boolean isPointOperated() {
        return pointOperated;
    }
    public String getIntroDescription() {
        return introDescription;
    }
    public int getId() {return id;}
    public int getJackpotType() {return jackpotType;}
    public boolean isItemCollect() { return itemCollect; }
    public Map<String, Integer> getPandoraModes() {return pandoraModes;}
    public Integer getPandoraProgressNeeded() {return pandoraProgressNeeded;}
}

/*
 * Holds one slot machine's configuration as loaded through the Model base: the bonus and wild tile
 * numbers, the tile count, the supported line count, tile animation names, the animation bundle,
 * the spritesheet, audio and optional item and long-tile fields. After the generic load,
 * loadFromJSON replaces a null audio bundle and a null longTiles list with defaults. AudioBundle's
 * own loadFromJSON then refills each defaulted sound name that the load left null. As a result, a
 * loaded config reports a default name for every sound field that has one, even when the JSON
 * names none. The DEFAULT_* constants are the single source of those fallback names.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONObject;

public class SlotMachineConfig extends Model implements ata.crayfish.casino.interfaces.slots.SlotMachineConfig {
    /**
     * Fallback sound names, used both as AudioBundle field initializers and in its null checks
     * after loading. DEFAULT_DIAMOND_SPIN_START_SOUND holds the same string as
     * DEFAULT_COMMUNITY_BONUS_SOUND.
     */
    public static final String DEFAULT_SPIN_SOUND = "ArmSequence";
    public static final String DEFAULT_SPIN_LOCK_SOUND = "SpinLock4";
    public static final String DEFAULT_SPIN_LOCK_LAST_SOUND = "SpinLockLast";
    public static final String DEFAULT_BIG_WIN_SOUND = "CoinsWin3.1";
    public static final String DEFAULT_BONUS_TILE_SOUND = "BonusTileRamp";
    public static final String DEFAULT_BONUS_NOTIFY_START_SOUND = "BonusNotifyStart";
    public static final String DEFAULT_COMMUNITY_BONUS_SOUND = "CommunityBonus";
    public static final String DEFAULT_DIAMOND_SPIN_START_SOUND = "CommunityBonus";
    public static final String DEFAULT_DIAMOND_SPIN_RUN_SOUND = "CoinSplash";
    public static final String DEFAULT_SPIN_BUTTON_SOUND = "SpinButtonMouseDown";
    public static final String DEFAULT_BET_BUTTON_SOUND = "InsertCoin";
    public int id;
    public int bonusTile;
    public int wildTile;
    public ImmutableMap<Integer, String> tileAnimations;
    public int numberOfTiles;
    public int maxLinesSupported;
    public SlotMachineConfig.AnimationBundle animationFiles;
    public String spritesheet;

    //custom json model audio handling so that default sounds don't have to be specified in the config
    @JsonModel.Optional public SlotMachineConfig.AudioBundle audio;

    //the json may not contain these fields, and the parser must not fail on them
    @JsonModel.Optional ImmutableList<Integer> longTiles;
    @JsonModel.Optional String itemName;
    @JsonModel.Optional int itemMaxCollect;
    @JsonModel.Optional int itemId;

    /**
     * Both flags are compile-time constants fixed at false, so any test of them is resolved when
     * the code is compiled.
     */
    public static final boolean LOCAL_MACHINE_ASSETS = false;

    public static final boolean LOCAL_MACHINE_CONFIG = false;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getBonusTile() {
        return bonusTile;
    }

    @Override
    public String getSpritesheet() {
        return spritesheet;
    }

    @Override
    public ImmutableMap<Integer, String> getTileAnimations() {
        return tileAnimations;
    }

    @Override
    public int getNumberOfTiles() {
        return numberOfTiles;
    }

    @Override
    public int getMaxLinesSupported() {
        return maxLinesSupported;
    }

    @Override
    public SlotMachineConfig.AnimationBundle getAnimationFiles() {
        return animationFiles;
    }

    @Override
    public SlotMachineConfig.AudioBundle getAudio() {
        return audio;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getItemMaxCollect() {
        return itemMaxCollect;
    }

    @Override
    public String getItemName() {
        return itemName;
    }

    /**
     * After loadFromJSON this is never null: it is the loaded list or an empty one.
     */
    @Override
    public ImmutableList<Integer> getLongTiles() {
        return longTiles;
    }

    // Because we have some fields which we want to default
    // if they don't exist in the model we have to force them here manually
    @Override
    protected synchronized void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);

        // Because no JSON is loaded into this new bundle, its sound names come from AudioBundle's
        // field initializers: spinEvent becomes the value of DEFAULT_SPIN_SOUND and spinLocks
        // becomes the five-entry default list.
        if (audio == null) audio = new AudioBundle();
        if (longTiles == null) longTiles = ImmutableList.of();
    }

    public static class AnimationBundle extends Model implements ata.crayfish.casino.interfaces.slots.SlotMachineConfig.AnimationBundle {
        public String animation;
        public String texture;
        public String pack;

        @Override
        public String getAnimation() {
            return animation;
        }

        @Override
        public String getTexture() {
            return texture;
        }

        @Override
        public String getPack() {
            return pack;
        }

    }

    /**
     * Each defaulted sound name gets its value in two ways. The field initializer covers an
     * instance that is constructed without loading, and loadFromJSON restores the same default
     * when a load leaves the field null.
     */
    public static class AudioBundle extends Model implements ata.crayfish.casino.interfaces.slots.SlotMachineConfig.AudioBundle {
        public String spinEvent = DEFAULT_SPIN_SOUND;
        /**
         * tileEvents, machineNumber and crowd have no default, so they stay null unless the config
         * supplies them.
         */
        @JsonModel.Optional public ImmutableMap<Integer, String> tileEvents;
        @JsonModel.Optional public Integer machineNumber;
        @JsonModel.Optional public Integer crowd;
        public String bonusTileRamp = DEFAULT_BONUS_TILE_SOUND;
        /**
         * Holds one entry per reel index: indices 0 to 3 get DEFAULT_SPIN_LOCK_SOUND and index 4
         * gets DEFAULT_SPIN_LOCK_LAST_SOUND.
         */
        @JsonModel.Optional public ImmutableList<String> spinLocks = new ImmutableList.Builder<String>().add(new String[]{
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_LAST_SOUND
        }).build();
        @JsonModel.Optional public String bonusNotifyStart = DEFAULT_BONUS_NOTIFY_START_SOUND;
        @JsonModel.Optional public String communityBonus = DEFAULT_COMMUNITY_BONUS_SOUND;
        @JsonModel.Optional public String diamondSpinStart = DEFAULT_DIAMOND_SPIN_START_SOUND;
        @JsonModel.Optional public String diamondSpinRun = DEFAULT_DIAMOND_SPIN_RUN_SOUND;
        @JsonModel.Optional public String spinButton = DEFAULT_SPIN_BUTTON_SOUND;
        @JsonModel.Optional public String betButton = DEFAULT_BET_BUTTON_SOUND;
        @JsonModel.Optional public String bigWin = DEFAULT_BIG_WIN_SOUND;
        /**
         * A primitive field, so it reads false when the config leaves it unset.
         */
        @JsonModel.Optional public boolean spinStopParameter;

        @Override
        public String getSpinEvent() {
            return spinEvent;
        }

        @Override
        public ImmutableMap<Integer, String> getTileEvents() {
            return tileEvents;
        }

        @Override
        public Integer getMachineNumber() {
            return machineNumber;
        }

        @Override
        public Integer getCrowd() {
            return crowd;
        }

        @Override
        public String getBonusTileRamp() {
            return bonusTileRamp;
        }

        /**
         * Indexes spinLocks directly. With the default list, reel 2 gives DEFAULT_SPIN_LOCK_SOUND
         * and reel 4 gives DEFAULT_SPIN_LOCK_LAST_SOUND. A reel outside the list makes
         * ImmutableList.get throw IndexOutOfBoundsException, and a configured list with fewer
         * entries narrows the valid range.
         */
        @Override
        public String getSpinLock(int reel) {
            return spinLocks.get(reel);
        }

        @Override
        public String getBonusNotifyStart() {
            return bonusNotifyStart;
        }

        @Override
        public String getCommunityBonus() {
            return communityBonus;
        }

        @Override
        public String getDiamondSpinStart() {
            return diamondSpinStart;
        }

        @Override
        public String getDiamondSpinRun() {
            return diamondSpinRun;
        }

        @Override
        public String getSpinButtonPressed() {
            return spinButton;
        }

        @Override
        public String getBetButtonPressed() {
            return betButton;
        }

        @Override
        public String getBigWin() {
            return bigWin;
        }

        /**
         * Boxes the primitive field, so the result is never null: it is false when unset.
         */
        @Override
        public Boolean useSpinStopParameter() {
            return spinStopParameter;
        }

        /**
         * Each default is applied only when the field is null after super.loadFromJSON, so values
         * from the config are never overwritten. tileEvents, machineNumber, crowd and
         * spinStopParameter are left exactly as loaded.
         */
        @Override
        protected synchronized void loadFromJSON(JSONObject json) throws ModelException {
            super.loadFromJSON(json);

            //fill in the defaults for fields missing from the config
            if (spinEvent == null) spinEvent = DEFAULT_SPIN_SOUND;
            if (bonusTileRamp == null) bonusTileRamp = DEFAULT_BONUS_TILE_SOUND;
            // Builds the same list as the field initializer, so a bundle constructed without
            // loading and a loaded one without spinLocks both resolve reel sounds identically.
            if (spinLocks == null) spinLocks = new ImmutableList.Builder<String>().add(new String[]{
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_SOUND,
                DEFAULT_SPIN_LOCK_LAST_SOUND
            }).build();
            if (bonusNotifyStart == null) bonusNotifyStart = DEFAULT_BONUS_NOTIFY_START_SOUND;
            if (communityBonus == null) communityBonus = DEFAULT_COMMUNITY_BONUS_SOUND;
            if (diamondSpinStart == null) diamondSpinStart = DEFAULT_DIAMOND_SPIN_START_SOUND;
            if (diamondSpinRun == null) diamondSpinRun = DEFAULT_DIAMOND_SPIN_RUN_SOUND;
            if (spinButton == null) spinButton = DEFAULT_SPIN_BUTTON_SOUND;
            if (betButton == null) betButton = DEFAULT_BET_BUTTON_SOUND;
            if (bigWin == null) bigWin = DEFAULT_BIG_WIN_SOUND;
        }
    }

}

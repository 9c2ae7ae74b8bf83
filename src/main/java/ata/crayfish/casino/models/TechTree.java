/*
 * Holds the app's game configuration delivered as JSON: poker, blackjack and slot rule sets, slot
 * pay tables, bet levels, achievement sets and items, each kept as an immutable map keyed by id.
 * doUpdate merges an incremental delta into these maps under the inherited write lock, and only
 * when the delta's version is higher than the stored one. It records whether that happened for
 * wasTechTreeUpdated. Readers take the read lock and get fresh lists or single entries, so they
 * never see a half-applied merge. save serializes the whole object to a file named for the app
 * version and records its version in shared preferences, and removeCachedTechtreeFiles deletes
 * that file from the cache directory.
 */
package ata.crayfish.casino.models;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractTechTree;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.blackjack.BlackjackRuleSet;
import ata.crayfish.casino.models.slots.Payout;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.models.Item;
import ata.crayfish.models.PokerRuleSet;
import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the tech tree, information about the rules, slot machines, etc for
 * the app
 *
 */
public class TechTree extends AbstractTechTree implements Serializable {
    /**
     * Fixed serialization id; Java refuses to deserialize a cached file written with a different
     * serialVersionUID into this class.
     */
    private static final long serialVersionUID = 42L;
    /**
     * Numeric version held as a string. doUpdate parses it with Integer.valueOf to compare, then
     * replaces it with the delta's version after a merge.
     */
    private String version;

    /**
     * Name of the private SharedPreferences file that save clears and then fills with a single
     * "version-" plus app-version entry.
     */
    public static final String TECH_TREE_PREFS = "tech_tree_prefs";

    /**
     * Each map is keyed by the id parsed from the JSON key and is replaced wholesale by a new
     * immutable copy on update, so a map a reader already holds never changes. The maps start
     * empty, so the getters return empty lists before the first update.
     */
    private ImmutableMap<Integer, PokerRuleSet> pokerRuleSets = ImmutableMap.of();
    private ImmutableMap<Integer, SlotRuleSet> slotRuleSets = ImmutableMap.of();
    private ImmutableMap<Integer, Payout> slotPayTables = ImmutableMap.of();
    private ImmutableMap<Integer, BlackjackRuleSet> blackjackRuleSets = ImmutableMap.of();
    private ImmutableMap<Integer, BetLevel> betLevels = ImmutableMap.of();
    private ImmutableMap<Integer, AchievementSet> achievementSets = ImmutableMap.of();
    /**
     * Type 2 achievement sets in insertion order: entries already present keep their position, and
     * new ids follow in ascending sortRank.
     */
    private ImmutableMap<Integer, AchievementSet> rewardAchievements = ImmutableMap.of();
    private ImmutableMap<Integer, Item> items = ImmutableMap.of();
    /**
     * Active items flagged popular, in ascending popularityIndex order, rebuilt from the merged
     * item map on each items update.
     */
    private ImmutableList<Item> popularItems = ImmutableList.of();

    /**
     * Outcome of the last doUpdate call: true only when a newer version was merged. NotJson keeps
     * it out of JSON handling.
     */
    @JsonModel.NotJson
    private boolean techTreeUpdated = false;

    @Override
    public String getVersion() {
        // The read lock keeps this from running while doUpdate holds the write lock to merge
        // sections and set the version.
        lock.readLock().lock();
        try {
            return version;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Read without the lock; it reflects the most recent doUpdate call, so check it after that
     * call returns.
     */
    public boolean wasTechTreeUpdated() {
        return techTreeUpdated;
    }

    @Override
    public void removeCachedTechtreeFiles() {
        // Delete the cached tech tree file.
        File folder = ATAApplication.sharedApplication.getCacheDir();
        // Uses the same name save writes, "techtree-" plus the app version, so only a tree saved
        // in the cache directory for the current app version is removed. The result of delete is
        // not checked.
        File techTreeFile = new File(folder, "techtree-" + Utility.getAppVersion());
        if (techTreeFile.exists()) {
            techTreeFile.delete();
        }
    }

    /**
     * Merges a version-stamped delta. Example: with stored version "12" and JSON version 13, each
     * present, non-empty new_* section is applied, version becomes "13" and the flag becomes true.
     * JSON version 12 or 11, or no version key, changes nothing and sets the flag to false.
     */
    @Override
    public void doUpdate(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
        // Defaults to 0 when the key is absent or null; the condition below checks isNull again,
        // so this 0 is never compared with the stored version.
        int jsonVersion = 0;

        if (!json.isNull("version")) {
            jsonVersion = json.getInt("version");
        }

        if (!json.isNull("version") && Integer.valueOf(version) < jsonVersion) {
            // Held across every section and the version change, so readers see either the old tree
            // or the fully merged one. If a section throws, finally releases the lock; sections
            // already applied stay applied and the version stays unchanged.
            lock.writeLock().lock();
            try {
                // A section runs only when its key is present and holds at least one entry; kinds
                // not sent keep their current maps.
                if ( !json.isNull("new_poker_rulesets") && json.getJSONObject("new_poker_rulesets").length() > 0 )
                    updatePoker(json.getJSONObject("new_poker_rulesets"));

                if ( !json.isNull("new_blackjack_rulesets") && json.getJSONObject("new_blackjack_rulesets").length() > 0 )
                    updateBlackjack(json.getJSONObject("new_blackjack_rulesets"));

                if ( !json.isNull("new_slot_machines") && json.getJSONObject("new_slot_machines").length() > 0 )
                    updateSlots(json.getJSONObject("new_slot_machines"));

                if ( !json.isNull("new_slot_machine_pay_tables") && json.getJSONObject("new_slot_machine_pay_tables").length() > 0 )
                    updateSlotPayTables(json.getJSONObject("new_slot_machine_pay_tables"));

                if ( !json.isNull("new_bet_amounts") && json.getJSONObject("new_bet_amounts").length() > 0 )
                    updateBetLevels(json.getJSONObject("new_bet_amounts"));

                if ( !json.isNull("new_achievements") && json.getJSONObject("new_achievements").length() > 0 )
                    updateAchievements(json.getJSONObject("new_achievements"));

                if ( !json.isNull("new_items") && json.getJSONObject("new_items").length() > 0 )
                    updateItems(json.getJSONObject("new_items"));

                // Set only after every section has merged, so after a failed section the stored
                // version is still lower and the same delta is accepted again.
                version = String.valueOf(json.getInt("version"));
                techTreeUpdated = true;
            } finally {
                lock.writeLock().unlock();
            }
        } else {
            // A delta that is not newer, or that has no version, leaves every map untouched.
            techTreeUpdated = false;
        }
    }

    @Override
    public void save(File path) throws RemoteClient.FriendlyException {
        // In the "devo" realm nothing is written and no exception is thrown.
        if ("devo".equals(ATAApplication.sharedApplication.metaData.realm())) {
            return;
        }

        ObjectOutputStream out = null;

        try {
            SharedPreferences sharedPref = ATAApplication.sharedApplication
                    .getSharedPreferences(TECH_TREE_PREFS, Context.MODE_PRIVATE);
            // Preferences are cleared before the file is written, so if writing fails no earlier
            // version entry remains. commit waits until the clear is stored.
            sharedPref.edit().clear().commit();

            // The file name matches the one removeCachedTechtreeFiles deletes; path is the
            // caller's directory, and an existing file there is overwritten.
            out = new ObjectOutputStream(new FileOutputStream(new File(path,
                    "techtree-" + Utility.getAppVersion())));

            // Serializes the whole tree, including every map and the techTreeUpdated flag. A model
            // that cannot be serialized raises NotSerializableException, an IOException, which is
            // reported as a cache write error.
            out.writeObject(this);
            // Recorded only after writeObject succeeded, under a key tied to the app version.
            sharedPref.edit().putString("version-" + Utility.getAppVersion(), getVersion()).commit();
        } catch (FileNotFoundException e) {
            // Caught before the broader IOException so a file that cannot be opened gets its own
            // message.
            throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_NOT_FOUND.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_CACHE_WRITE.getMessage(), e);
        } finally {
            // Close errors are ignored so they don't replace an exception already thrown from the
            // try block.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Merge pattern shared by every update method: copy the current map, add or overwrite one
     * entry per JSON key with that key's integer as id, then publish a new immutable map. Example:
     * levels 1 and 2 plus a delta with "2" and "3" give 1, a new 2, and 3. Ids are never removed.
     * Only doUpdate calls these methods, while it holds the write lock.
     */
    private void updateBetLevels(JSONObject json) throws JSONException, ModelException {
        Map<Integer, BetLevel> updated = Maps.newHashMap();
        if (betLevels != null) {
            updated.putAll(betLevels);
        }

        // Each value must be a JSON object or the cast fails, and each key must be an integer
        // string or Integer.valueOf throws NumberFormatException.
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            BetLevel level = Model.create(BetLevel.class, (JSONObject) json.get(key));
            // The id always comes from the key and replaces any id set from the object's body.
            level.id = Integer.valueOf(key);
            updated.put(level.id, level);
        }

        betLevels = ImmutableMap.copyOf(updated);
    }

    /**
     * Same merge as updateBetLevels, plus invalidation of cached machine assets when a machine's
     * assetVersion changes.
     */
    private void updateSlots(JSONObject json) throws JSONException, ModelException {
        Map<Integer, SlotRuleSet> updated = Maps.newHashMap();
        if (slotRuleSets != null) {
            updated.putAll(slotRuleSets);
        }

        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            SlotRuleSet slot = Model.create(SlotRuleSet.class, (JSONObject) json.get(key));
            slot.id = Integer.valueOf(key);
            updated.put(slot.getId(), slot);
            // Compares against the map from before this update. A new machine id or an unchanged
            // assetVersion, such as 3 and 3, keeps cached assets; 3 changing to 4 invalidates them
            // for that machine id.
            if (slotRuleSets.containsKey(slot.getId()) && slot.assetVersion != slotRuleSets.get(slot.getId()).assetVersion) {
                CasinoApplication.sharedApplication.assetManager.invalidateMachineCachedAssets(slot.getId());
            }
        }

        // Published after the loop, so every invalidation check above compares against the old
        // map.
        slotRuleSets = ImmutableMap.copyOf(updated);
    }

    /**
     * Pay tables are keyed by the JSON key; getSlotPayTableForMachine later selects them by each
     * payout's slotMachineId, not by this key.
     */
    private void updateSlotPayTables(JSONObject json) throws JSONException, ModelException {
        Map<Integer, Payout> updated = Maps.newHashMap();
        if (slotPayTables != null) {
            updated.putAll(slotPayTables);
        }

        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Payout payout = Model.create(Payout.class, (JSONObject) json.get(key));
            payout.id = Integer.valueOf(key);
            updated.put(payout.id, payout);
        }

        slotPayTables = ImmutableMap.copyOf(updated);
    }

    /**
     * Same copy, overwrite and publish merge as updateBetLevels, applied to poker rule sets.
     */
    private void updatePoker(JSONObject json) throws JSONException, ModelException {
        Map<Integer, PokerRuleSet> updated = Maps.newHashMap();
        if (pokerRuleSets != null) {
            updated.putAll(pokerRuleSets);
        }

        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            PokerRuleSet ruleset = Model.create(PokerRuleSet.class, (JSONObject) json.get(key));
            ruleset.id = Integer.valueOf(key);
            updated.put(ruleset.id, ruleset);
        }

        pokerRuleSets = ImmutableMap.copyOf(updated);
    }

    /**
     * Same copy, overwrite and publish merge as updateBetLevels, applied to blackjack rule sets.
     */
    private void updateBlackjack(JSONObject json) throws JSONException, ModelException {
        Map<Integer, BlackjackRuleSet> updated = Maps.newHashMap();
        if (blackjackRuleSets != null) {
            updated.putAll(blackjackRuleSets);
        }

        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            BlackjackRuleSet ruleset = Model.create(BlackjackRuleSet.class, (JSONObject) json.get(key));
            ruleset.id = Integer.valueOf(key);
            updated.put(ruleset.getId(), ruleset);
        }

        blackjackRuleSets = ImmutableMap.copyOf(updated);
    }

    /**
     * Merges achievement sets like the other updates, and also puts each type 2 set from this
     * delta into the ordered reward map.
     */
    private void updateAchievements(JSONObject json) throws JSONException, ModelException {
        Map<Integer, AchievementSet> updated = Maps.newHashMap();
        List<AchievementSet> list = Lists.newArrayList();
        // A linked map keeps insertion order, and ImmutableMap.copyOf keeps that order. Putting an
        // id that already exists replaces its value but keeps its position.
        Map<Integer, AchievementSet> rewardUpdated = Maps.newLinkedHashMap();

        if (achievementSets != null) {
            updated.putAll(achievementSets);
        }

        if (rewardAchievements != null) {
            rewardUpdated.putAll(rewardAchievements);
        }

        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            AchievementSet achievement = Model.create(AchievementSet.class, (JSONObject) json.get(key));
            achievement.id = Integer.valueOf(key);
            updated.put(achievement.id, achievement);

            // Type 2 sets are also listed as reward achievements
            if (achievement.type == 2) {
                list.add(achievement);
            }
        }

        // Sorts only this delta's type 2 sets in ascending sortRank before they are inserted.
        // Example: ranks 5, 1 and 3 go in as 1, 3, 5, after any existing entries.
        Collections.sort(list, new Comparator<AchievementSet>() {
            @Override
            public int compare(AchievementSet lhs, AchievementSet rhs) {
                return Integer.valueOf(lhs.sortRank).compareTo(rhs.sortRank);
            }
        });

        for (AchievementSet achievementSet: list) {
            rewardUpdated.put(achievementSet.id, achievementSet);
        }

        // Both maps are published together at the end, while doUpdate still holds the write lock.
        achievementSets = ImmutableMap.copyOf(updated);
        rewardAchievements = ImmutableMap.copyOf(rewardUpdated);
    }

    /**
     * Merges items, then rebuilds popularItems from every item in the merged map, not just this
     * delta. An updated item that is now inactive or no longer popular drops out of the list.
     */
    private void updateItems(JSONObject json) throws JSONException, ModelException {
        Map<Integer, Item> updated = Maps.newHashMap();
        List<Item> updatedPopularItems = Lists.newArrayList();
        Map<Integer, ArrayList<Item>> sortedItems = Maps.newHashMap();

        if (items != null) {
            updated.putAll(items);
        }

        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            Item item = Model.create(Item.class, (JSONObject) json.get(key));
            item.id = Integer.valueOf(key);
            updated.put(item.id, item);
        }

        // Visits old and new items in hash order; the sort below sets the final order of
        // popularItems.
        for (Integer itemId : updated.keySet()) {
            Item item = updated.get(itemId);
            if (null == sortedItems.get(item.type)) {
                sortedItems.put(item.type, new ArrayList<Item>());
            }

            // Only active items can be popular; inactive ones stay in items and are still returned
            // by getItem and getItems.
            if (item.isActive()) {
                sortedItems.get(item.type).add(item);
                if (item.popular) {
                    updatedPopularItems.add(item);
                }
            }
        }

        // Sorts by ascending popularityIndex, so 7, 2 and 4 become 2, 4, 7. Collections.sort is
        // stable, so items with equal indexes keep their visit order.
        Collections.sort(updatedPopularItems, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return Integer.valueOf(lhs.popularityIndex).compareTo(rhs.popularityIndex);
            }
        });

        // Both are published at the end, so items and popularItems always change together.
        items = ImmutableMap.copyOf(updated);
        popularItems = ImmutableList.copyOf(updatedPopularItems);
    }

    /**
     * Get a List of all PokerRuleSets
     */
    public ArrayList<PokerRuleSet> getPokerRuleSets() {
        // Copies the values into a new list under the read lock, so callers may change the list
        // freely. The order follows the map, not the ids. It returns null only if the field is
        // null; the field starts empty and updates always assign a non-null map.
        ArrayList<PokerRuleSet> ret = null;

        lock.readLock().lock();
        try {
            if (pokerRuleSets != null) {
                ret = new ArrayList<PokerRuleSet>();
                ret.addAll(pokerRuleSets.values());
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Fetches a specific PokerRuleSet
     *
     * @param id AbstractRuleSet id
     * @return AbstractRuleSet or null if one is not found
     */
    public PokerRuleSet getPokerRuleSet(int id) {
        // Looks up under the read lock; an unknown id returns null.
        lock.readLock().lock();
        try {
            return (pokerRuleSets != null) ? pokerRuleSets.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get a copy of the list of all the blackjackRuleSets
     */
    public ArrayList<BlackjackRuleSet> getBlackjackRuleSets() {
        // Same copy under the read lock as getPokerRuleSets.
        ArrayList<BlackjackRuleSet> ret = null;

        lock.readLock().lock();
        try {
            if (blackjackRuleSets != null) {
                ret = new ArrayList<BlackjackRuleSet>();
                ret.addAll(blackjackRuleSets.values());
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Fetches a specific BlackjackRuleSet
     *
     * @param id AbstractRuleSet id
     * @return AbstractRuleSet or null if one is not found
     */
    public BlackjackRuleSet getBlackjackRuleSet(int id) {
        lock.readLock().lock();
        try {
            return (blackjackRuleSets != null) ? blackjackRuleSets.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get a List of all SlotRulesets.
     */
    public ArrayList<SlotRuleSet> getSlotRuleSets() {
        // Same copy under the read lock as getPokerRuleSets.
        ArrayList<SlotRuleSet> ret = null;

        lock.readLock().lock();
        try {
            if (slotRuleSets != null) {
                ret = new ArrayList<SlotRuleSet>();
                ret.addAll(slotRuleSets.values());
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Fetches a specific SlotRuleSet
     *
     * @param id Id of the SlotRuleSet
     * @return AbstractRuleSet or null if one is not found
     */
    public SlotRuleSet getSlotRuleSet(int id) {
        lock.readLock().lock();
        try {
            return (slotRuleSets != null) ? slotRuleSets.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get a List of all SlotPayTables.
     */
    public ArrayList<Payout> getSlotPayTables() {
        // Same copy under the read lock as getPokerRuleSets.
        ArrayList<Payout> ret = null;

        lock.readLock().lock();
        try {
            if (slotPayTables != null) {
                ret = new ArrayList<Payout>();
                ret.addAll(slotPayTables.values());
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Scans every pay table linearly and keeps those whose slotMachineId equals rulesetId; with no
     * match the result is an empty list, not null.
     */
    public ArrayList<Payout> getSlotPayTableForMachine(int rulesetId) {

        ArrayList<Payout> ret = null;

        lock.readLock().lock();
        try {
            if (slotPayTables != null) {
                ret = new ArrayList<Payout>();
                Iterator it = slotPayTables.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Payout> pairs = (Map.Entry<Integer, Payout>) it.next();
                    Integer paytableId = pairs.getKey();
                    Payout payTable = pairs.getValue();

                    if (payTable.slotMachineId == rulesetId) {
                        ret.add(payTable);
                    }

                }
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }


    /**
     * Fetches a specific SlotPayTable
     *
     * @param id Id of the SlotPayTable
     * @return Payout or null if one is not found
     */
    public Payout getSlotPayTable(int id) {
        lock.readLock().lock();
        try {
            return (slotPayTables != null) ? slotPayTables.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get a List of all BetLevels.
     */
    public ArrayList<BetLevel> getBetLevels() {
        // Same copy under the read lock as getPokerRuleSets; the order does not follow bet level
        // id.
        ArrayList<BetLevel> ret = null;
        lock.readLock().lock();
        try {
            if (betLevels != null) {
                ret = new ArrayList<BetLevel>();
                ret.addAll(betLevels.values());
            }
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Fetches a specific BetLevel
     *
     * @param id BetLevel id
     * @return BetLevel or null if one is not found
     */
    public BetLevel getBetLevel(int id) {
        lock.readLock().lock();
        try {
            return (betLevels != null) ? betLevels.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get a achievement set with a given id
     */
    public AchievementSet getAchievementSet(int id) {
        // Searches every achievement set, of any type, not only the reward subset.
        lock.readLock().lock();
        try {
            return (achievementSets != null) ? achievementSets.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Rebuilds the list on each call from the active reward sets. Each set is paired with the
     * record from CasinoApplication's currentUser, which must be set when any set is active. The
     * result is ordered by RewardAchievement's natural ordering, and is empty when no active sets
     * exist.
     */
    public List<RewardAchievement> getRewardAchievements() {
        lock.readLock().lock();
        try {
            ArrayList<RewardAchievement> ret = new ArrayList<RewardAchievement>();

            for (AchievementSet achievement : rewardAchievements.values()) {
                if (achievement.active) {
                    UserAchievement userAchievement = CasinoApplication.sharedApplication.currentUser
                            .getUserAchievement(achievement.id);
                    ret.add(new RewardAchievement(achievement, userAchievement));
                }
            }

            Collections.sort(ret);

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Builds the list from the given user records instead of the current user. A record is skipped
     * when its id has no reward set, when that set is inactive, or when its level is 0 or lower
     * (level 0 is dropped, level 1 kept).
     */
    public List<RewardAchievement> makeRewardAchievements(List<UserAchievement> userAchievements) {
        lock.readLock().lock();
        try {
            ArrayList<RewardAchievement> ret = new ArrayList<RewardAchievement>();

            for (UserAchievement ua : userAchievements) {
                AchievementSet as = rewardAchievements.get(ua.id);

                if (as == null || !as.active || ua.level <= 0) continue;

                ret.add(new RewardAchievement(as, ua));
            }

            // Sorted the same way as getRewardAchievements, so callers get a consistent order from
            // both.
            Collections.sort(ret);

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Item getItem(int id) {
        lock.readLock().lock();
        try {
            return (items != null) ? items.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same copy under the read lock as getPokerRuleSets; it includes inactive items.
     */
    public ArrayList<Item> getItems() {
        ArrayList<Item> ret = null;

        lock.readLock().lock();
        try {
            if (items != null) {
                ret = new ArrayList<Item>();
                ret.addAll(items.values());
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Filters with Item.isActive, the same test updateItems uses to decide popularity.
     */
    public ArrayList<Item> getActiveItems() {
        ArrayList<Item> ret = null;

        lock.readLock().lock();
        try {
            if (items != null) {
                ret = new ArrayList<Item>();
                for (Item item : items.values()) {
                    if (item.isActive()) ret.add(item);
                }
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Copies popularItems and keeps its ascending popularityIndex order.
     */
    public ArrayList<Item> getPopularItems() {
        ArrayList<Item> ret = null;

        lock.readLock().lock();
        try {
            if (popularItems != null) {
                ret = new ArrayList<Item>();
                ret.addAll(popularItems);
            }
        } finally {
            lock.readLock().unlock();
        }

        return ret;
    }
}

package ata.stub;

import static ata.stub.GameServer.json;
import static ata.stub.GameServer.merge;
import static ata.stub.GameServer.now;
import static ata.stub.GameServer.obj;
import static ata.stub.GameServer.withBank;

import ata.stub.GameServer.Achievement;
import ata.stub.GameServer.Binary;
import ata.stub.GameServer.Fail;
import ata.stub.GameServer.TechTree;
import ata.stub.GameServer.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game server stand-in's slot machines (part of GameServer): rooms, spins over the shipped
 * machines' tiles and pay tables, jackpots, free spins, Pandora progress, slot bonus games (the
 * bonus tile on three reels), level progress and machine unlocks, the daily bonus wheel, freebies,
 * the store (billing answers unpaid), bundles and the asset and avatar downloads.
 */
class Slots {

    static final int ROWS = 3;
    static final int REELS = 5;
    /** Rows crossed by each pay line, reel by reel: centre, top, bottom, V, inverted V. */
    static final int[][] LINES = {{1, 1, 1, 1, 1}, {0, 0, 0, 0, 0}, {2, 2, 2, 2, 2}, {0, 1, 2, 1, 0}, {2, 1, 0, 1, 2}};
    static final int ROOM_SIZE = 5;
    /** The bundle type (ata.crayfish.models.ServerBundle) and the bundle a player gets once for rating the app. */
    static final int REVIEW_BUNDLE_TYPE = 1;
    static final int REVIEW_BUNDLE = 4;
    static final int GOAL_TARGET = 20;
    static final int FREE_SPINS = 5;
    static final int PANDORA_WILD = -1;
    /** Diamonds another spin of the daily wheel costs. */
    static final int WHEEL_RESPIN_COST = 10;
    /** Prizes of a slot bonus game's choices, each times the spin's bet. */
    static final int[] BONUS_PRIZES = {2, 3, 5, 8, 10, 15, 20};
    /** Choices a slot bonus game lets the player pick; bowling picks one lane. */
    static final int BONUS_PICKS = 3;
    static final int BONUS_TYPE_BOWLING = 6;
    /** The choice special that offers the bonus game again (on replayable machines), for its value in diamonds. */
    static final int BONUS_SPECIAL_REPLAY = 6;
    static final int BONUS_REPLAY_COST = 5;

    /** Room action types the client handles (ata.crayfish.casino.models.slots.SlotGameAction). */
    static final int ACTION_WIN = 2;
    static final int ACTION_BIG_WIN = 3;
    static final int ACTION_JOIN = 5;
    static final int ACTION_LEAVE = 6;
    static final int ACTION_FREE_SPINS = 7;
    static final int ACTION_ACHIEVEMENT = 8;
    static final int ACTION_RESET_PROGRESS = 9;
    static final int ACTION_ITEM_SENT = 121;

    /** Achievement sets of the shipped tree whose progress counts spins and gifts sent. */
    static final int SPINNER_ACHIEVEMENT = 201;
    static final int GENEROUS_ACHIEVEMENT = 202;
    /** The store's product type of the group happy hour. */
    static final int HAPPY_HOUR_PRODUCTS = 8;

    static class Room {
        int id;
        int machineId;
        int goalProgress;
        int nextActionId = 1;
        final List<User> users = new ArrayList<>();
        final List<JsonObject> actions = new ArrayList<>();
        final Map<Integer, Long> winnings = new HashMap<>();
        final Map<Integer, Integer> freeSpins = new HashMap<>();
        final Map<Integer, Long> freeSpinWinnings = new HashMap<>();
        final Map<Integer, long[]> lastBet = new HashMap<>();
    }

    static class Wheel {
        int id;
        boolean spun;
        JsonObject state;
    }

    /** A slot bonus game awarded to a user: the BonusGameData the client plays, and its picks once verified. */
    static class Bonus {
        Room room;
        boolean points;
        JsonObject data;
        List<Integer> picked;
    }

    /** A jackpot: value at the time since, growing by rate a second. */
    static class Jackpot {
        long seed;
        long value;
        int rate;
        int since;

        long current() {
            return value + (long) rate * (now() - since);
        }
    }

    private final GameServer server;
    private final TechTree tree;
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, Jackpot> jackpots = new HashMap<>();
    private int nextRoomId = 1;
    private int nextWheelId = 1;
    /** The slot bonus game configs (raw/bonus_game_<id>.json) by machine id: a machine's bonus game has its id. */
    private final Map<Integer, JsonObject> bonusConfigs = new HashMap<>();
    /** The bonus game each user was last awarded, until it is paid and can't be replayed. */
    final Map<Integer, Bonus> bonuses = new HashMap<>();
    /** Spins toward a Pandora mode, by user and machine id. */
    final Map<String, Long> pandoraProgress = new HashMap<>();
    /** The tiles the next spin lands, when a test has set them. */
    int[][] nextSpin;

    Slots(GameServer server) throws IOException {
        this.server = server;
        this.tree = server.tree;
        for (JsonObject rule : tree.slotRuleSets.values()) {
            if (rule.get("jackpot").getAsBoolean() && rule.get("jackpot_type").getAsInt() != 0) {
                Jackpot jackpot = new Jackpot();
                boolean points = rule.get("point_operated").getAsBoolean();
                jackpot.seed = jackpot.value = points ? 100 : 50000;
                jackpot.rate = points ? 0 : 3;
                jackpot.since = now();
                jackpots.put(rule.get("id").getAsInt(), jackpot);
            }
            String bonusConfig = "bonus_game_" + rule.get("id").getAsInt() + ".json";
            if (new File(tree.raw, bonusConfig).exists()) {
                bonusConfigs.put(rule.get("id").getAsInt(), JsonParser.parseString(tree.read(bonusConfig)).getAsJsonObject());
            }
        }
    }

    void register() {
        server.route("slots/get_slot_machine_details", r -> {
            JsonObject details = new JsonObject();
            for (Map.Entry<Integer, Jackpot> entry : jackpots.entrySet()) {
                details.add(String.valueOf(entry.getKey()), obj("jackpot", jackpotJson(entry.getValue())));
            }
            return details;
        });
        server.route("slots/join_room", this::joinRoom);
        server.route("slots/leave_room", r -> {
            leave(r.user);
            return new JsonObject();
        });
        server.route("slots/get_updates", r -> {
            Room room = rooms.get(r.num("slot_room_id", 0));
            if (room == null) {
                throw new GameServer.Fail("No such room");
            }
            return update(room, r.num("last_action_id", 0));
        });
        server.route("slots/play", this::play);
        server.route("slots/purchase_slot_machine", r -> {
            JsonObject rule = rule(r.num("slot_machine_id", 0));
            JsonObject set = tree.achievementSets.get(rule.get("unlock_achievement_id").getAsInt());
            int level = rule.get("unlock_achievement_level").getAsInt();
            Integer price = set == null ? null : TechTree.clientData(set, level, "purchase_price");
            if (price == null) {
                throw new Fail("This machine can't be bought");
            }
            if (unlocked(r.user, rule)) {
                throw new Fail("This machine is already unlocked");
            }
            server.pay(r.user, 0, -price);
            Achievement unlock = server.achievement(r.user, set.get("id").getAsInt());
            unlock.level = level;
            unlock.lastUpdated = now();
            return withBank(r.user, server.achievements(List.of(unlock)));
        });
        server.route("bonus_game/action", r -> wheelAnswer(r.user, r.num("bonus_game_id", 0), true));
        server.route("bonus_game/prompt_response", r -> wheelPrompt(r.user, r.num("bonus_game_id", 0), r.num("value", 0)));
        server.route("bonus_game/verify", this::verifyBonus);
        server.route("bonus_game/replay", this::replayBonus);
        server.route("bonus_game/payout_lost_bonus", this::payoutLostBonus);
        server.route("reward/collect_freebie", r -> {
            User user = r.user;
            int now = now();
            if (now < user.freebieCollect) {
                throw new Fail("Your free chips are not ready yet");
            }
            float share = Math.min(1f, (now - user.freebieStart) / (float) (user.freebieMax - user.freebieStart));
            long amount = (long) (GameServer.FREEBIE_AMOUNT * share);
            server.pay(user, amount, 0);
            user.freebieStart = now;
            user.freebieCollect = now + GameServer.FREEBIE_WAIT;
            user.freebieMax = now + GameServer.FREEBIE_PERIOD;
            return merge(withBank(user, obj("amount", amount)), server.freebie(user));
        });
        server.route("sponsorpay/claim_video_reward", r -> {
            server.pay(r.user, 500, 0);
            return withBank(r.user, obj("video_reward", 500, "next_video_reward", 500));
        });
        server.route("sponsorpay/claim_speed_up", r -> {
            User user = r.user;
            user.freebieCollect = Math.min(user.freebieCollect, now());
            user.freebieStart = now() - (user.freebieMax - user.freebieStart);
            user.freebieMax = now();
            return server.freebie(user);
        });
        server.route("reward/claim_facebook_share_reward", r -> {
            if (now() - r.user.lastShareReward < 86400) {
                throw new Fail("Come back tomorrow for another share reward");
            }
            r.user.lastShareReward = now();
            server.pay(r.user, 1000, 0);
            return withBank(r.user, obj("reward_balance", 1000, "reward_points", 0));
        });
        server.route("promo/get_promos", r -> promos());
        server.route("android_store/get_products", r -> products(r.num("product_type", 1)));
        server.route("android_store/purchase_product", r -> {
            // only a purchase the billing stand-in issued as paid, once
            if (!PlayBilling.redeem(r.str("signed_data"), r.str("signature"))) {
                throw new Fail("The purchase could not be verified");
            }
            JsonObject product = sold(JsonParser.parseString(r.str("signed_data")).getAsJsonObject().get("productId").getAsString());
            server.pay(r.user, product.get("product_balance").getAsLong(), product.get("product_points").getAsLong());
            return withBank(r.user, obj("max_bonus", 0, "happy_period", null, "bonus_game", null));
        });
        server.route("android_store/verify_app", r -> json(false));
        server.route("bundle/get_bundles", r -> r.num("bundle_type", 0) != REVIEW_BUNDLE_TYPE
                ? json(List.of(bundle(1), bundle(2), bundle(3)))
                : json(r.user.reviewed ? List.of() : List.of(bundle(REVIEW_BUNDLE))));
        server.route("bundle/buy_bundle", r -> {
            JsonObject bundle = bundle(r.num("bundle_id", 0));
            if (bundle.get("id").getAsInt() == REVIEW_BUNDLE) {
                if (r.user.reviewed) {
                    throw new Fail("The review chips were already given");
                }
                r.user.reviewed = true;
            }
            server.pay(r.user, bundle.get("balance").getAsLong(), -bundle.get("points_cost").getAsLong());
            return withBank(r.user, obj("max_bonus", 0, "happy_period", null, "bonus_game", null));
        });
        server.open("asset/get_machine_bundle", r -> {
            int id = r.num("slot_machine_id", 0);
            if (!tree.machineConfigs.containsKey(id)) {
                throw new Fail(404, "No bundle for machine " + id);
            }
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (String name : new String[] {"slot_machine_" + id + ".json", "bonus_game_" + id + ".json"}) {
                if (new File(tree.raw, name).exists()) {
                    files.put(name, tree.read(name).getBytes(StandardCharsets.UTF_8));
                }
            }
            return new Binary(zip(files), "application/zip");
        });
        server.open("asset/get_audio_bundle", r -> new Binary(zip(new HashMap<String, byte[]>()), "application/zip"));
        server.open("user/get_avatar", r -> avatar(r.num("avatar_user_id", 0), 80));
        server.open("user/get_avatar_large", r -> avatar(r.num("avatar_user_id", 0), 160));
    }

    // ------------------------------------------------------------------------------------------
    // Rooms

    JsonObject rule(int id) throws Fail {
        JsonObject rule = tree.slotRuleSets.get(id);
        if (rule == null) {
            throw new Fail("No such slot machine");
        }
        return rule;
    }

    boolean unlocked(User user, JsonObject rule) {
        Achievement achievement = user.achievements.get(rule.get("unlock_achievement_id").getAsInt());
        return achievement != null && achievement.level >= rule.get("unlock_achievement_level").getAsInt();
    }

    private JsonObject joinRoom(GameServer.Request r) throws Fail {
        User user = r.user;
        int machineId = r.num("slot_machine_id", 0);
        JsonObject rule = rule(machineId);
        if (!unlocked(user, rule)) {
            throw new Fail("This machine is locked");
        }
        Room room = rooms.get(r.num("slot_room_id", 0));
        if (room == null || room.machineId != machineId || (room.users.size() >= ROOM_SIZE && !room.users.contains(user))) {
            room = null;
            for (Room open : rooms.values()) {
                if (open.machineId == machineId && (open.users.size() < ROOM_SIZE || open.users.contains(user))) {
                    room = open;
                    break;
                }
            }
        }
        if (room == null) {
            room = new Room();
            room.id = nextRoomId++;
            room.machineId = machineId;
            rooms.put(room.id, room);
            // a seeded player who sits nowhere takes a seat in it, so the room has another player
            for (User other : server.seeded) {
                if (other.room == null) {
                    seat(room, other);
                    break;
                }
            }
        }
        if (user.room != room) {
            leave(user);
            seat(room, user);
            action(room, ACTION_JOIN, obj("user", player(room, user)));
        }
        long[] last = room.lastBet.get(user.id);
        Jackpot jackpot = jackpots.get(machineId);
        JsonArray players = new JsonArray();
        for (User player : room.users) {
            players.add(player(room, player));
        }
        return merge(obj("instance_id", room.id, "room_type_id", machineId, "last_action_id", room.nextActionId - 1,
                "all_users", players,
                "bet_amount", last != null ? last[0] : rule.get("default_bet").getAsInt(),
                "num_lines", last != null ? last[1] : rule.get("max_lines").getAsInt(),
                "free_spins", room.freeSpins.getOrDefault(user.id, 0),
                "jackpot", jackpot != null ? jackpotJson(jackpot) : null,
                "goal_progress", room.goalProgress, "goal_target", GOAL_TARGET, "items_collected", new JsonObject(),
                "pandora_progress", pandoraProgress.getOrDefault(user.id + "/" + machineId, 0L)),
                server.social.machineBoards(user, machineId));
    }

    /** The user takes a seat in the room, with no winnings there yet. */
    private static void seat(Room room, User user) {
        room.users.add(user);
        room.winnings.put(user.id, 0L);
        user.room = room;
    }

    JsonObject player(Room room, User user) {
        return obj("id", user.id, "payload", server.loginUser(user, room.winnings.getOrDefault(user.id, 0L)));
    }

    void leave(User user) {
        Room room = user.room;
        if (room != null) {
            room.users.remove(user);
            user.room = null;
            action(room, ACTION_LEAVE, obj("user_id", user.id));
        }
    }

    void action(Room room, int type, JsonObject data) {
        room.actions.add(obj("id", room.nextActionId++, "type", type, "data", data, "timestamp", now()));
        if (room.actions.size() > 100) {
            room.actions.remove(0);
        }
    }

    private JsonObject update(Room room, int lastActionId) {
        JsonArray actions = new JsonArray();
        for (JsonObject action : room.actions) {
            if (action.get("id").getAsInt() > lastActionId) {
                actions.add(action);
            }
        }
        return obj("actions", actions, "goal_progress", room.goalProgress);
    }

    private JsonObject jackpotJson(Jackpot jackpot) {
        return obj("value", jackpot.current(), "rate", jackpot.rate);
    }

    // ------------------------------------------------------------------------------------------
    // A spin

    private JsonObject play(GameServer.Request r) throws Fail {
        User user = r.user;
        int machineId = r.num("slot_machine_id", 0);
        JsonObject rule = rule(machineId);
        Room room = rooms.get(r.num("slot_room_id", 0));
        if (room == null || !room.users.contains(user) || room.machineId != machineId) {
            throw new Fail("You are not in this room. Please join again.");
        }
        long bet = r.lng("bet_amount", 0);
        int lines = r.num("num_lines", 0);
        if (bet <= 0 || lines < 1 || lines > Math.min(LINES.length, rule.get("max_lines").getAsInt())) {
            throw new Fail("Invalid bet");
        }
        boolean points = rule.get("point_operated").getAsBoolean();
        long total = bet * lines;
        int freeSpinsLeft = room.freeSpins.getOrDefault(user.id, 0);
        boolean freeSpin = r.num("free_spin", 0) == 1 && freeSpinsLeft > 0;
        int pandoraMode = r.num("pandora_mode", 0);
        Integer pandoraCost = null;
        if (pandoraMode != 0) {
            JsonObject modes = rule.getAsJsonObject("pandora_modes");
            if (modes == null || !modes.has(String.valueOf(pandoraMode))) {
                throw new Fail("Pandora mode does not exist");
            }
            pandoraCost = modes.get(String.valueOf(pandoraMode)).getAsInt();
            if (pandoraProgress.getOrDefault(user.id + "/" + machineId, 0L) < rule.get("pandora_progress_needed").getAsInt()) {
                throw new Fail("Spin more to open Pandora");
            }
        }
        if (!freeSpin) {
            server.pay(user, points ? 0 : -total, points ? -total : 0);
        }
        if (pandoraCost != null) {
            server.pay(user, 0, -pandoraCost);
        }
        room.lastBet.put(user.id, new long[] {bet, lines});

        // the reels: weighted random tiles over the machine's tile ids, three rows a reel
        JsonObject config = tree.machineConfigs.get(machineId);
        int wild = config.get("wild_tile").getAsInt();
        int bonus = config.get("bonus_tile").getAsInt();
        int[] weights = weights(machineId, config);
        int weightSum = 0;
        for (int weight : weights) {
            weightSum += weight;
        }
        int[][] grid = new int[REELS][ROWS];
        for (int reel = 0; reel < REELS; reel++) {
            for (int row = 0; row < ROWS; row++) {
                int pick = server.random.nextInt(weightSum);
                int tile = 0;
                while (pick >= weights[tile]) {
                    pick -= weights[tile++];
                }
                grid[reel][row] = tile;
            }
        }
        if (nextSpin != null) {
            grid = nextSpin;
            nextSpin = null;
        }
        if (pandoraMode == 1) {
            for (int i = 0; i < 3; i++) {
                grid[server.random.nextInt(REELS)][server.random.nextInt(ROWS)] = PANDORA_WILD;
            }
        }

        // each played line pays the longest run of its symbol from the left, wilds standing in
        long win = 0;
        boolean jackpotHit = false;
        JsonArray winResults = new JsonArray();
        for (int line = 0; line < lines; line++) {
            int symbol = -2;
            for (int reel = 0; reel < REELS && symbol == -2; reel++) {
                int tile = grid[reel][LINES[line][reel]];
                if (tile != wild && tile != PANDORA_WILD) {
                    symbol = tile;
                }
            }
            if (symbol == -2) {
                symbol = 0;
            }
            if (symbol == bonus) {
                continue;
            }
            int count = 0;
            while (count < REELS) {
                int tile = grid[count][LINES[line][count]];
                if (tile != symbol && tile != wild && tile != PANDORA_WILD) {
                    break;
                }
                count++;
            }
            JsonObject payout = tree.payTables.get(machineId + "/" + symbol);
            long pay = payout == null || count == 0 ? 0 : payout.get("payout_0" + count).getAsLong() * bet;
            if (pay > 0) {
                win += pay;
                JsonArray cells = new JsonArray();
                for (int reel = 0; reel < count; reel++) {
                    cells.add(json(List.of(reel, LINES[line][reel])));
                }
                winResults.add(json(List.of(line, cells)));
                boolean sevens = true;
                for (int reel = 0; reel < REELS; reel++) {
                    sevens &= grid[reel][LINES[line][reel]] == 0;
                }
                jackpotHit |= sevens && count == REELS;
            }
        }
        Integer multiplier = null;
        if (pandoraMode == 2) {
            multiplier = 2 + server.random.nextInt(4);
            win *= multiplier;
        }

        Jackpot jackpot = jackpots.get(machineId);
        int winType = win == 0 ? 0 : win >= 10 * total ? 2 : 1;
        if (jackpot != null) {
            jackpot.value += Math.max(1, total / 100);
            if (jackpotHit) {
                win += jackpot.current();
                jackpot.value = jackpot.seed;
                jackpot.since = now();
                winType = points ? 4 : 3;
            }
        }
        server.pay(user, points ? 0 : win, points ? win : 0);

        // bookkeeping: winnings, experience, achievements, the room's goal and free spins
        long chipsWin = points ? win * 100 : win;
        user.spins++;
        user.totalWinnings += chipsWin;
        if (user.winningsDay != now() / 86400) {
            user.winningsDay = now() / 86400;
            user.winningsDaily = 0;
        }
        user.winningsDaily += chipsWin;
        user.winningsBiggest = Math.max(user.winningsBiggest, chipsWin);
        room.winnings.merge(user.id, chipsWin, Long::sum);
        server.social.groupWinnings(user, chipsWin);
        server.social.slotWin(user, machineId, chipsWin);
        List<Achievement> changed = new ArrayList<>();
        user.experience += freeSpin ? 0 : points ? total * 100 : total;
        int oldLevel = user.slotLevel;
        levelUp(user, changed);
        if (user.slotLevel > oldLevel) {
            action(room, ACTION_ACHIEVEMENT, obj("user_id", user.id, "achievement_id", tree.vipSet.get("id").getAsInt(),
                    "level", user.slotLevel));
        }
        progress(user, SPINNER_ACHIEVEMENT, user.spins, changed);

        if (win > 0) {
            action(room, winType == 1 ? ACTION_WIN : ACTION_BIG_WIN, obj("user_id", user.id, "win_amount", win,
                    "total_winnings", room.winnings.get(user.id), "goal_progress", room.goalProgress));
        }
        int scatter = 0;
        int bonusReels = 0;
        for (int[] reel : grid) {
            for (int tile : reel) {
                scatter += tile == bonus ? 1 : 0;
            }
            bonusReels += reel[0] == bonus || reel[1] == bonus || reel[2] == bonus ? 1 : 0;
        }
        String bonusGame = null;
        if (bonusReels >= 3 && bonusConfigs.containsKey(machineId)) {
            Bonus award = new Bonus();
            award.room = room;
            award.points = points;
            award.data = bonusGameData(machineId, bet);
            bonuses.put(user.id, award);
            bonusGame = encode(award.data);
        }
        Long progress = null;
        if (rule.has("pandora_progress_needed")) {
            progress = pandoraMode != 0 ? 0L : pandoraProgress.getOrDefault(user.id + "/" + machineId, 0L) + (freeSpin ? 0 : 1);
            pandoraProgress.put(user.id + "/" + machineId, progress);
        }
        List<User> awarded = new ArrayList<>();
        if (scatter >= 3) {
            awarded.add(user);
        }
        if (rule.get("community_bonus").getAsBoolean() && !freeSpin && ++room.goalProgress >= GOAL_TARGET) {
            room.goalProgress = 0;
            awarded = room.users;
            action(room, ACTION_RESET_PROGRESS, obj("user_id", user.id));
        }
        int spinsLeft = freeSpin ? freeSpinsLeft - 1 : freeSpinsLeft;
        long freeSpinTotal = 0;
        if (freeSpin) {
            room.freeSpinWinnings.merge(user.id, points ? win * 100 : win, Long::sum);
        }
        if (!awarded.isEmpty()) {
            JsonObject counts = new JsonObject();
            JsonObject bets = new JsonObject();
            JsonObject lineCounts = new JsonObject();
            for (User player : awarded) {
                int count = room.freeSpins.getOrDefault(player.id, 0) + FREE_SPINS;
                if (player == user) {
                    count = spinsLeft + FREE_SPINS;
                    spinsLeft = count;
                }
                room.freeSpins.put(player.id, count);
                long[] last = room.lastBet.getOrDefault(player.id, new long[] {bet, lines});
                counts.addProperty(String.valueOf(player.id), count);
                bets.addProperty(String.valueOf(player.id), last[0]);
                lineCounts.addProperty(String.valueOf(player.id), last[1]);
            }
            action(room, ACTION_FREE_SPINS, obj("free_spins", counts, "bet_amounts", bets, "num_lines", lineCounts));
        } else {
            room.freeSpins.put(user.id, spinsLeft);
        }
        if (freeSpin && spinsLeft == 0) {
            freeSpinTotal = room.freeSpinWinnings.getOrDefault(user.id, 0L);
            room.freeSpinWinnings.remove(user.id);
        }

        JsonArray reels = new JsonArray();
        for (int[] reel : grid) {
            reels.add(json(List.of(reel[0], reel[1], reel[2])).toString());
        }
        JsonObject result = obj("reels", reels, "win_type", String.valueOf(winType), "bank_account", GameServer.bank(user),
                "win_results", winResults, "win_amount", points ? 0 : win, "win_points_amount", points ? win : 0,
                "free_spins", spinsLeft, "free_spins_winnings_total", freeSpinTotal,
                "jackpot", jackpot != null ? jackpotJson(jackpot) : null,
                "slot_game_update", update(room, r.num("last_action_id", 0)),
                "next_level_amount", Math.max(0, tree.levelExperience(user.slotLevel + 1) - user.experience),
                "bonus_game", bonusGame, "pandora_progress", progress,
                "user", server.loginUser(user, room.winnings.get(user.id)));
        if (pandoraMode != 0) {
            merge(result, obj("pandora_mode", pandoraMode, "pandora_multiplier", multiplier, "pandora_win_amount", win));
        }
        merge(result, server.social.machineBoards(user, machineId));
        return merge(result, server.achievements(changed));
    }

    /**
     * How often each tile comes up: the wild and the bonus tile 1, the paying symbols 1, 3 and 6
     * from the best paying down, and the tiles that pay nothing 13 between them (each weight but
     * theirs times their count). On the shipped pay tables this returns about four fifths of the
     * bets on lines, three bonus tiles (free spins) come about once in 50 spins and the bonus
     * tile on three reels (the bonus game) about once in 80: with those, a little under the bets.
     */
    private int[] weights(int machineId, JsonObject config) {
        int[] weights = new int[config.get("number_of_tiles").getAsInt()];
        List<JsonObject> paying = new ArrayList<>();
        for (int tile = 0; tile < weights.length; tile++) {
            JsonObject payout = tree.payTables.get(machineId + "/" + tile);
            weights[tile] = 13;
            if (payout != null) {
                paying.add(payout);
            }
        }
        int blanks = Math.max(1, weights.length - paying.size() - 2);
        paying.sort((a, b) -> Long.compare(b.get("payout_05").getAsLong(), a.get("payout_05").getAsLong()));
        int[] payingWeights = {1, 3, 6};
        for (int i = 0; i < paying.size(); i++) {
            weights[paying.get(i).get("symbol_id").getAsInt()] = blanks * payingWeights[Math.min(i, payingWeights.length - 1)];
        }
        weights[config.get("wild_tile").getAsInt()] = blanks;
        weights[config.get("bonus_tile").getAsInt()] = blanks;
        return weights;
    }

    /**
     * Raises the VIP level to what the experience reaches, pays each new level's reward and
     * grants the machine unlocks that come with it; changed achievements go into the list.
     */
    void levelUp(User user, List<Achievement> changed) {
        int level = tree.levelFor(user.experience);
        while (user.slotLevel < level) {
            user.slotLevel++;
            user.balance += TechTree.levelValue(tree.vipSet, "level_rewards", user.slotLevel);
        }
        Achievement vip = server.achievement(user, tree.vipSet.get("id").getAsInt());
        vip.progress = user.experience;
        // the client takes an achievement in a spin's user_achievements as newly reached
        if (vip.level != user.slotLevel) {
            vip.level = user.slotLevel;
            vip.lastUpdated = now();
            changed.add(vip);
        }
        grantUnlocks(user, changed);
    }

    /** Machine unlock achievements (type 1) whose unlock level the user's VIP level has reached. */
    void grantUnlocks(User user, List<Achievement> changed) {
        for (JsonObject set : tree.achievementSets.values()) {
            Integer unlockLevel = TechTree.clientData(set, 1, "unlock_slot_level");
            int id = set.get("id").getAsInt();
            if (set.get("type").getAsInt() == 1 && unlockLevel != null && unlockLevel <= user.slotLevel
                    && !user.achievements.containsKey(id)) {
                Achievement achievement = server.achievement(user, id);
                achievement.level = 1;
                achievement.progress = 1;
                changed.add(achievement);
            }
        }
    }

    /** Sets a progress (type 2) achievement's count and the level it reaches. */
    void progress(User user, int id, long count, List<Achievement> changed) {
        JsonObject set = tree.achievementSets.get(id);
        if (set == null) {
            return;
        }
        Achievement achievement = server.achievement(user, id);
        int level = 0;
        while (level < set.get("max_level").getAsInt() && count >= TechTree.levelValue(set, "level_requirements", level + 1)) {
            level++;
        }
        achievement.progress = count;
        achievement.level = level;
        achievement.lastUpdated = now();
        changed.add(achievement);
    }

    // ------------------------------------------------------------------------------------------
    // The daily bonus wheel

    /** The wheel for a user who finished onboarding and has not spun it in the last day, or null. */
    JsonObject dailyWheel(User user) {
        if (user.onboarding || now() - user.lastWheel < 86400) {
            return null;
        }
        if (user.wheel == null || user.wheel.spun) {
            Wheel wheel = new Wheel();
            wheel.id = nextWheelId++;
            JsonObject choices = new JsonObject();
            int[] amounts = {500, 1000, 1500, 2000, 2500, 5000, 7500, 10000};
            for (int i = 0; i < amounts.length; i++) {
                choices.add(String.valueOf(i + 1), obj("win_amount", amounts[i], "specials", new JsonArray()));
            }
            wheel.state = obj("id", wheel.id, "results", new JsonArray(), "round_id", 1, "state", 1,
                    "state_string", "SWIPE TO SPIN AND WIN!", "state_value", 0, "round_type", 2, "choices_type", 2,
                    "choices", choices, "selected_choices", new JsonObject(), "total_rounds", 1);
            user.wheel = wheel;
        }
        return user.wheel.state;
    }

    private JsonObject wheelAnswer(User user, int id, boolean spin) throws Fail {
        Wheel wheel = user.wheel;
        if (wheel == null || wheel.id != id) {
            throw new Fail("No daily bonus to play");
        }
        if (spin && !wheel.spun) {
            JsonObject choices = wheel.state.getAsJsonObject("choices");
            String choiceId = String.valueOf(1 + server.random.nextInt(choices.size()));
            JsonObject choice = choices.getAsJsonObject(choiceId);
            long amount = choice.get("win_amount").getAsLong();
            server.pay(user, amount, 0);
            JsonObject picked = obj("choice_id", Integer.parseInt(choiceId), "choice", choice);
            wheel.state.add("results", json(List.of(picked)));
            wheel.state.getAsJsonObject("selected_choices").add(wheel.state.get("round_id").getAsString(), json(List.of(picked)));
            wheel.state.addProperty("state", 2);
            wheel.state.addProperty("state_string", "YOU WON " + amount + " CHIPS!");
            wheel.state.addProperty("state_value", WHEEL_RESPIN_COST);
            wheel.spun = true;
            user.lastWheel = now();
        }
        return withBank(user, wheel.state.deepCopy());
    }

    /** The answer to the prompt after a spin: 2 buys another spin for diamonds, 1 ends the game. */
    private JsonObject wheelPrompt(User user, int id, int value) throws Fail {
        Wheel wheel = user.wheel;
        if (wheel == null || wheel.id != id || wheel.state.get("state").getAsInt() != 2) {
            throw new Fail("No daily bonus to play");
        }
        if (value == 2) {
            server.pay(user, 0, -WHEEL_RESPIN_COST);
            wheel.spun = false;
            wheel.state.addProperty("round_id", wheel.state.get("round_id").getAsInt() + 1);
            wheel.state.add("results", new JsonArray());
            wheel.state.addProperty("state", 1);
            wheel.state.addProperty("state_string", "SWIPE TO SPIN AND WIN!");
            wheel.state.addProperty("state_value", 0);
        } else {
            wheel.state.addProperty("state", 3);
            wheel.state.addProperty("state_string", "COME BACK TOMORROW FOR ANOTHER SPIN!");
        }
        return withBank(user, wheel.state.deepCopy());
    }

    // ------------------------------------------------------------------------------------------
    // Slot bonus games

    /**
     * A fresh BonusGameData of the machine's bonus game: one round whose choices, one for each tile
     * of its config (a fish of the fishing game, a lane of bowling), hold prizes times the bet, and
     * the picks it allows (the tiles kept in yes/no). On a replayable machine one choice also offers
     * the game again. A bowling lane holds about three picks' worth in fives, which its pins split.
     */
    private JsonObject bonusGameData(int machineId, long bet) throws Fail {
        JsonObject config = bonusConfigs.get(machineId);
        int type = config.get("bonus_game_type").getAsInt();
        int tiles = config.get("max_num_tiles").getAsInt();
        int replay = rule(machineId).get("bonus_replayable").getAsBoolean() ? 1 + server.random.nextInt(tiles) : 0;
        JsonObject choices = new JsonObject();
        for (int i = 1; i <= tiles; i++) {
            int prize = BONUS_PRIZES[server.random.nextInt(BONUS_PRIZES.length)];
            choices.add(String.valueOf(i), obj("win_amount", type == BONUS_TYPE_BOWLING ? 5 * Math.round(prize * 3 / 5f) : prize,
                    "specials", i == replay ? json(List.of(obj("type", BONUS_SPECIAL_REPLAY, "value", BONUS_REPLAY_COST))) : new JsonArray()));
        }
        return obj("id", machineId, "multiplier", bet, "replay_cost", 0, "bonus_game_type", type,
                "choices", obj("1", choices), "num_choices", obj("1", type == BONUS_TYPE_BOWLING ? 1 : BONUS_PICKS));
    }

    /** The packet the client's CrayfishUtility.decode reads: the JSON's UTF-8 bytes, each byte's high bit flipped, in Base64. */
    static String encode(JsonObject data) {
        byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] += 128;
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The prizes of the picked choices times the bet, or a Fail when the picks are not the game's. */
    private static long bonusWin(JsonObject data, List<Integer> picks) throws Fail {
        JsonObject choices = data.getAsJsonObject("choices").getAsJsonObject("1");
        int allowed = data.getAsJsonObject("num_choices").get("1").getAsInt();
        long score = 0;
        for (int pick : picks) {
            if (!choices.has(String.valueOf(pick)) || Collections.frequency(picks, pick) > 1) {
                throw new Fail("Invalid bonus game result");
            }
            score += choices.getAsJsonObject(String.valueOf(pick)).get("win_amount").getAsLong();
        }
        if (picks.isEmpty() || picks.size() > allowed) {
            throw new Fail("Invalid bonus game result");
        }
        return score * data.get("multiplier").getAsLong();
    }

    /** Pays a bonus game's win in the machine's currency and counts it to the player's winnings. */
    private void payBonus(User user, Bonus bonus, long win) throws Fail {
        server.pay(user, bonus.points ? 0 : win, bonus.points ? win : 0);
        long chipsWin = bonus.points ? win * 100 : win;
        user.totalWinnings += chipsWin;
        user.winningsDaily += chipsWin;
        user.winningsBiggest = Math.max(user.winningsBiggest, chipsWin);
        bonus.room.winnings.merge(user.id, chipsWin, Long::sum);
    }

    private Bonus bonus(User user, int id) throws Fail {
        Bonus bonus = bonuses.get(user.id);
        if (bonus == null || bonus.data.get("id").getAsInt() != id) {
            throw new Fail("Unknown bonus game");
        }
        return bonus;
    }

    /** Pays the picks of the game the player was awarded; a picked replay choice keeps it for a replay. */
    private JsonObject verifyBonus(GameServer.Request r) throws Fail {
        Bonus bonus = bonus(r.user, r.num("bonus_game_id", 0));
        if (bonus.picked != null) {
            throw new Fail("This bonus game was paid already");
        }
        List<Integer> picks = new ArrayList<>();
        for (String pick : r.list("choice_id[]")) {
            picks.add(Integer.parseInt(pick));
        }
        long win = bonusWin(bonus.data, picks);
        payBonus(r.user, bonus, win);
        bonus.picked = picks;
        if (replayCost(bonus) == 0) {
            bonuses.remove(r.user.id);
        }
        return withBank(r.user, obj("win_amount", win, "share_reward", null));
    }

    /** Diamonds the replay choice the player picked asks, 0 when none was picked. */
    private static int replayCost(Bonus bonus) {
        JsonObject choices = bonus.data.getAsJsonObject("choices").getAsJsonObject("1");
        for (int pick : bonus.picked) {
            for (JsonElement special : choices.getAsJsonObject(String.valueOf(pick)).getAsJsonArray("specials")) {
                if (special.getAsJsonObject().get("type").getAsInt() == BONUS_SPECIAL_REPLAY) {
                    return special.getAsJsonObject().get("value").getAsInt();
                }
            }
        }
        return 0;
    }

    /** The same game again, with fresh prizes, for the diamonds its replay choice asked. */
    private JsonObject replayBonus(GameServer.Request r) throws Fail {
        Bonus bonus = bonus(r.user, r.num("bonus_game_id", 0));
        int cost = bonus.picked == null ? 0 : replayCost(bonus);
        if (cost == 0) {
            throw new Fail("This bonus game can't be replayed");
        }
        server.pay(r.user, 0, -cost);
        bonus.data = bonusGameData(bonus.data.get("id").getAsInt(), bonus.data.get("multiplier").getAsLong());
        bonus.picked = null;
        return withBank(r.user, bonus.data.deepCopy());
    }

    /** A game the player left unplayed: the server picks for the player and pays that. */
    private JsonObject payoutLostBonus(GameServer.Request r) throws Fail {
        Bonus bonus = bonus(r.user, r.num("bonus_game_id", 0));
        if (bonus.picked != null) {
            throw new Fail("This bonus game was paid already");
        }
        List<Integer> picks = new ArrayList<>();
        for (String choice : bonus.data.getAsJsonObject("choices").getAsJsonObject("1").keySet()) {
            picks.add(Integer.parseInt(choice));
        }
        Collections.shuffle(picks, server.random);
        long win = bonusWin(bonus.data, picks.subList(0, bonus.data.getAsJsonObject("num_choices").get("1").getAsInt()));
        payBonus(r.user, bonus, win);
        bonuses.remove(r.user.id);
        return withBank(r.user, obj("win_amount", win));
    }

    // ------------------------------------------------------------------------------------------
    // Promos, store and bundles

    /** A slot machine promo naming the machines, with their jackpots. */
    JsonArray promos() {
        JsonArray machines = new JsonArray();
        for (JsonObject rule : tree.slotRuleSets.values()) {
            int id = rule.get("id").getAsInt();
            Jackpot jackpot = jackpots.get(id);
            machines.add(obj("id", id, "title", rule.get("title").getAsString(), "is_new", id == tree.slotRuleSets.size(),
                    "jackpot_value", jackpot != null ? jackpot.current() : null,
                    "jackpot_rate", jackpot != null ? jackpot.rate : null));
        }
        JsonArray promos = new JsonArray();
        promos.add(obj("id", 2, "type", 1, "details", obj("tournaments", server.social.tournaments())));
        promos.add(obj("id", 1, "type", 5, "details", obj("slot_machines", machines)));
        return promos;
    }

    /** The product of that id the store sells (get_products of any type), or null. */
    static JsonObject sold(String productId) {
        for (JsonArray products : List.of(products(1), products(HAPPY_HOUR_PRODUCTS))) {
            for (JsonElement product : products) {
                if (product.getAsJsonObject().get("product_id").getAsString().equals(productId)) {
                    return product.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonArray products(int type) {
        long[][] packs = {{99, 10000, 0}, {499, 60000, 10}, {999, 130000, 25}, {1999, 300000, 60}};
        JsonArray products = new JsonArray();
        for (int i = 0; i < packs.length; i++) {
            products.add(obj("product_id", "chips_" + (i + 1), "product_item_list", new JsonArray(),
                    "name", (packs[i][1] / 1000) + "K Chips", "description", "A stack of chips"
                            + (packs[i][2] > 0 ? " and " + packs[i][2] + " diamonds" : ""),
                    "price", packs[i][0], "product_balance", packs[i][1], "product_points", packs[i][2],
                    "product_type", 1, "localized_price", String.format("$%d.%02d", packs[i][0] / 100, packs[i][0] % 100),
                    "sale_percent", 0, "membership_days", 0, "show_popup", false, "promo_id", null,
                    "promo_start_time", 0, "promo_end_time", 0, "promo_popup_image", null, "promo_store_image", null,
                    "message", null, "promo_type", i == 1 ? 2 : 1, "recommended_priority", i == 1 ? 1 : 0));
        }
        if (type == HAPPY_HOUR_PRODUCTS) {
            // the group happy hour: the second pack with an hour of happy hour for the buyer's group
            JsonObject happyHour = merge(products.get(1).getAsJsonObject(), obj("product_id", "happy_hour",
                    "name", "Happy Hour", "product_type", HAPPY_HOUR_PRODUCTS, "group_happy_period", 3600));
            return json(List.of(happyHour)).getAsJsonArray();
        }
        return products;
    }

    /** The store promo a returning player's login carries: the third chip pack doubled for a day, as a popup. */
    JsonObject storePromo() {
        JsonObject promo = products(1).get(2).getAsJsonObject();
        return merge(promo, obj("product_type", 2, "product_balance", 2 * promo.get("product_balance").getAsLong(),
                "product_points", 2 * promo.get("product_points").getAsLong(), "sale_percent", 100, "show_popup", true,
                "promo_id", "double_chips", "promo_start_time", now() - 60, "promo_end_time", now() + 86400,
                "promo_popup_image", "double_chips", "promo_store_image", "double_chips", "promo_type", 2));
    }

    /** The sale a returning player's login carries: 50% more chips for a day. */
    JsonObject sale() {
        return obj("start_date", now() - 60, "end_date", now() + 86400, "description", "50% more chips today!",
                "percent_increase", 50);
    }

    /** The featured offer a returning player's login carries: the second chip pack with 50% more. */
    JsonObject featuredProduct() {
        JsonObject product = products(1).get(1).getAsJsonObject();
        return merge(product, obj("product_balance", 3 * product.get("product_balance").getAsLong() / 2,
                "product_points", 3 * product.get("product_points").getAsLong() / 2, "sale_percent", 50,
                "hours_decline", 24, "hours_accept", 72));
    }

    private JsonObject bundle(int id) throws Fail {
        if (id == REVIEW_BUNDLE) {
            return obj("id", id, "name", "10K Chips", "description", "Rate the casino and get 10,000 chips!",
                    "points_cost", 0, "balance", 10000);
        }
        if (id < 1 || id > 3) {
            throw new Fail("No such bundle");
        }
        int[] costs = {10, 25, 60};
        int[] balances = {15000, 40000, 100000};
        return obj("id", id, "name", (balances[id - 1] / 1000) + "K Chips", "description",
                "Trade diamonds for chips", "points_cost", costs[id - 1], "balance", balances[id - 1]);
    }

    // ------------------------------------------------------------------------------------------
    // Downloads

    /** A zip holding these files by name. */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The user's uploaded picture, or a plain disc in the colour of the bundled avatar chosen. */
    private Binary avatar(int userId, int size) throws Fail {
        User user = server.users.get(userId);
        if (user == null) {
            throw new Fail(404, "No such user");
        }
        byte[] upload = user.avatarType == 3 ? MediaServer.upload(user.avatarId) : null;
        if (upload != null) {
            return new Binary(upload, "image/jpeg");
        }
        int[] colours = {0x3f7fbf, 0xbf3f3f, 0x3fbf5f, 0xbf9f3f, 0x7f3fbf};
        return new Binary(MediaServer.png(size, size, colours[(int) (user.avatarId % colours.length)], true), "image/png");
    }
}

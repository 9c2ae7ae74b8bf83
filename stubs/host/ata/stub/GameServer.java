/*
 * Runs HTTPS on loopback with a key pair that keytool generates at start, and routes calls by the
 * path after /game/ or /game/v2/<key>/ to handlers registered by Slots, Social and the login
 * section. The synchronized handle method parses form or JSON parameters, maps the bearer token to
 * a user, and answers a session call that has no user with 401 "Session expired". A Fail becomes
 * its status with {"exception"}. Users, tokens and notices are kept in maps, the raw tech tree
 * sets levels, achievements and machines, and three seeded players exist from the start.
 */
package ata.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game server that ata.core.clients.RemoteClient calls: HTTPS on loopback with a
 * self-signed certificate (the development client of a realm other than prod accepts it), keeping
 * users, tokens, balances, achievements, rooms, relationships, messages, groups and notices in
 * memory.
 *
 * Requests: POST, form-encoded parameters (a list repeats its key, e.g. to_user_id[]), the session
 * calls carry "Authorization: Bearer <access_token>" from the login packet. Paths come as
 * /game/v2/<url_key>/<area>/<call>/ through CrayfishClient, or as /game/<area>/<call>/ from the
 * clients made before it wraps them; both reach the same handler. Responses: 200 with the JSON the
 * models parse (JSON names in snake case; a list may come bare, the client reads it under "array");
 * a failure is a non-200 status with {"exception": "..."}, and "Session expired" makes the client
 * log in again. Keys such as bank_account, user_achievements with user_progress_achievements,
 * next_freebie_* and user_group_info in any answer update the client through its response hooks.
 *
 * The slot machines, pay tables and achievements are those of the shipped tech tree, read from
 * src/main/res/raw (relative to the working directory). Run alone: java ata.stub.GameServer [port
 * [media port]] (defaults 8443, the server_port setting, and 80); it starts MediaServer too.
 */
public class GameServer {

    public static final int START_BALANCE = 25000;
    static final int START_POINTS = 60;
    static final int FREEBIE_PERIOD = 600;
    static final int FREEBIE_WAIT = 60;
    static final int FREEBIE_AMOUNT = 2000;
    static final int FB_CONNECT_REWARD = 2500;
    static final int REFERRAL_BALANCE = 5000;
    static final int REFERRAL_POINTS = 5;
    static final int GROUP_CREATE_COST = 50;

    /** Notice types the client lists (ata.crayfish.models.Notice). */
    static final int NOTICE_COMMENT = 7;
    static final int NOTICE_REFERRAL = 8;
    static final int NOTICE_GROUP = 10;
    static final int NOTICE_NEW_FRIEND = 12;
    static final int NOTICE_NEW_FOLLOWER = 13;
    static final int NOTICE_REWARD = 16;
    static final int NOTICE_CHIPS_RECEIVED = 28;
    static final int NOTICE_GIFT = 31;

    /** A failed call: the status and the "exception" text the client shows. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(String message) {
            this(400, message);
        }

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What a handler returns: JSON, or bytes of the given type. */
    static class Binary {
        final byte[] bytes;
        final String type;

        Binary(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    interface Handler {
        Object handle(Request request) throws Fail, IOException;
    }

    static class Request {
        final Map<String, List<String>> params;
        User user;

        Request(Map<String, List<String>> params) {
            this.params = params;
        }

        String str(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        int num(String key, int fallback) {
            String value = str(key);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        long lng(String key, long fallback) {
            String value = str(key);
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        }

        boolean bool(String key) {
            String value = str(key);
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }

        List<String> list(String key) {
            List<String> values = params.get(key);
            return values == null ? new ArrayList<String>() : values;
        }
    }

    static class Achievement {
        int id;
        int level;
        long progress;
        int lastUpdated;
        int collectedLevel;
    }

    static class User {
        int id;
        String username;
        String uniqueUsername;
        int avatarType;
        long avatarId = 1;
        String refreshToken;
        String facebookToken;
        String pushToken;
        long balance = START_BALANCE;
        long points = START_POINTS;
        long highestBalance = START_BALANCE;
        long experience;
        int slotLevel = 1;
        long winningsDaily;
        int winningsDay;
        long winningsBiggest;
        long totalWinnings;
        boolean onboarding = true;
        String statusMessage;
        int spins;
        int giftsSent;
        int freebieStart;
        int freebieCollect;
        int freebieMax;
        int groupId;
        int groupRole;
        int lastWheel;
        int lastShareReward;
        boolean facebookRewarded;
        boolean reviewed;
        Integer referrerId;
        String referralCode;
        JsonObject gift;
        int lastSeen;
        int lastNoticeViewed;
        boolean commentsBlocked;
        final Map<Integer, Achievement> achievements = new LinkedHashMap<>();
        final List<JsonObject> notices = new ArrayList<>();
        Slots.Room room;
        Slots.Wheel wheel;
    }

    final Random random = new Random();
    final Map<Integer, User> users = new LinkedHashMap<>();
    /** The other players seedPlayers makes; each sits at the machine of the next room opened. */
    final List<User> seeded = new ArrayList<>();
    final Map<String, User> accessTokens = new HashMap<>();
    final Map<String, User> refreshTokens = new HashMap<>();
    final Map<String, User> facebookTokens = new HashMap<>();
    final TechTree tree;
    final Slots slots;
    final Social social;
    /** The notice every login shows first (ata.crayfish.casino.models.StartupNotice), or null. */
    JsonObject startupNotice;
    /** The user names whose login carries the moderator achievement (CasinoApplication reads it). */
    private final List<String> moderators = List.of(System.getProperty("stub.moderators", "").split(","));
    static final int MODERATOR_ACHIEVEMENT = 273;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> needsUser = new HashMap<>();
    private final HttpsServer server;
    private int nextUserId = 1001;

    /**
     * Starts the game server on 127.0.0.1 at the given port (0 for a free one).
     */
    public static GameServer start(int port) throws Exception {
        return new GameServer(port);
    }

    public GameServer(int port) throws Exception {
        tree = new TechTree(new File(System.getProperty("user.dir"), "src/main/res/raw"));
        slots = new Slots(this);
        social = new Social(this);
        slots.register();
        social.register();
        registerLogin();
        seedPlayers();
        // a startup notice the start passes on from its command line
        if (!System.getProperty("stub.notice", "").isEmpty()) {
            startupNotice = obj("text", System.getProperty("stub.notice"), "type", Integer.getInteger("stub.notice.type", 0));
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A call that needs the session's user. */
    void route(String path, Handler handler) {
        routes.put(path, handler);
        needsUser.put(path, true);
    }

    /** A call made before login or without the session client. */
    void open(String path, Handler handler) {
        routes.put(path, handler);
        needsUser.put(path, false);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String key = path.replaceFirst("^/game/(v2/[^/]+/)?", "").replaceAll("/+$", "");
            Request request = new Request(parseParams(exchange));
            Handler handler = routes.get(key);
            if (handler == null || !path.startsWith("/game/")) {
                System.err.println("GameServer: no handler for " + path);
                throw new Fail(404, "Unknown call " + path);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Bearer ")) {
                request.user = accessTokens.get(authorization.substring(7));
            }
            if (needsUser.get(key) && request.user == null) {
                throw new Fail(401, "Session expired");
            }
            if (request.user != null) {
                request.user.lastSeen = now();
            }
            Object result = handler.handle(request);
            if (result instanceof Binary) {
                send(exchange, 200, ((Binary) result).type, ((Binary) result).bytes);
            } else {
                send(exchange, 200, "application/json", new Gson().toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Fail fail) {
            send(exchange, fail.status, "application/json",
                    new Gson().toJson(obj("exception", fail.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json",
                    new Gson().toJson(obj("exception", "Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, List<String>> parseParams(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        addForm(params, exchange.getRequestURI().getRawQuery());
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                List<String> values = new ArrayList<>();
                if (entry.getValue().isJsonArray()) {
                    for (JsonElement element : entry.getValue().getAsJsonArray()) {
                        values.add(element.getAsString());
                    }
                } else if (!entry.getValue().isJsonNull()) {
                    values.add(entry.getValue().getAsString());
                }
                params.put(entry.getKey(), values);
            }
        } else {
            addForm(params, body);
        }
        return params;
    }

    private static void addForm(Map<String, List<String>> params, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            String key = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8);
            String value = at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("game-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "loopback",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "loopback")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "loopback".toCharArray());
        }
        store.delete();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "loopback".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------------------------------
    // JSON

    /** An object from key, value pairs; values are JSON elements, numbers, strings, booleans, collections, maps or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], json(pairs[i + 1]));
        }
        return object;
    }

    static JsonElement json(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object element : (Collection<?>) value) {
                array.add(json(element));
            }
            return array;
        } else if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(String.valueOf(entry.getKey()), json(entry.getValue()));
            }
            return object;
        }
        return new JsonPrimitive(value.toString());
    }

    /** Copies the entries of the extras into the object and returns it. */
    static JsonObject merge(JsonObject object, JsonObject extras) {
        for (Map.Entry<String, JsonElement> entry : extras.entrySet()) {
            object.add(entry.getKey(), entry.getValue());
        }
        return object;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    // ------------------------------------------------------------------------------------------
    // Users

    User newUser(String username) {
        User user = new User();
        user.id = nextUserId++;
        user.username = username != null ? username : "Guest " + user.id;
        user.uniqueUsername = "player" + user.id;
        user.referralCode = "R" + user.id;
        user.refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(user.refreshToken, user);
        int now = now();
        user.freebieStart = now - FREEBIE_PERIOD;
        user.freebieCollect = now - FREEBIE_PERIOD + FREEBIE_WAIT;
        user.freebieMax = now;
        for (JsonObject set : tree.achievementSets.values()) {
            int id = set.get("id").getAsInt();
            int type = set.get("type").getAsInt();
            if (type == 0 || type == 2) {
                achievement(user, id).level = type == 0 ? 1 : 0;
            }
        }
        slots.grantUnlocks(user, new ArrayList<Achievement>());
        users.put(user.id, user);
        social.reward(user, "Welcome!", "A welcome gift of chips and diamonds.", 5000, 5, 1);
        return user;
    }

    Achievement achievement(User user, int id) {
        Achievement achievement = user.achievements.get(id);
        if (achievement == null) {
            achievement = new Achievement();
            achievement.id = id;
            achievement.lastUpdated = now();
            user.achievements.put(id, achievement);
        }
        return achievement;
    }

    User user(int id) throws Fail {
        User user = users.get(id);
        if (user == null) {
            throw new Fail("No such user");
        }
        return user;
    }

    User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username) || username.equalsIgnoreCase(user.uniqueUsername)) {
                return user;
            }
        }
        return null;
    }

    void notice(User user, int type, String message, User from) {
        JsonObject data = obj("message", message);
        if (from != null) {
            data.addProperty("user_id", from.id);
            data.addProperty("username", from.username);
        }
        // ids count each user's own notices: the client takes the last id less the last seen id as the unread count
        user.notices.add(obj("id", user.notices.size() + 1, "type", type, "timestamp", now(), "data", data.toString()));
    }

    void pay(User user, long balance, long points) throws Fail {
        if (user.balance + balance < 0) {
            throw new Fail("Not enough chips");
        }
        if (user.points + points < 0) {
            throw new Fail("Not enough diamonds");
        }
        user.balance += balance;
        user.points += points;
        user.highestBalance = Math.max(user.highestBalance, user.balance);
    }

    static JsonObject bank(User user) {
        return obj("balance", user.balance, "points", user.points);
    }

    /** An answer carrying the bank account, which the client's bank hook applies. */
    static JsonObject withBank(User user, JsonObject object) {
        object.add("bank_account", bank(user));
        return object;
    }

    static boolean online(User user) {
        return now() - user.lastSeen < 300;
    }

    static JsonObject achievementJson(Achievement achievement) {
        return obj("id", achievement.id, "level", achievement.level, "progress", achievement.progress,
                "last_updated", achievement.lastUpdated, "collected_level", achievement.collectedLevel);
    }

    /** Both arrays the client's achievement hook reads: the plain ones and the progress (type 2) ones. */
    JsonObject achievements(Collection<Achievement> list) {
        JsonArray plain = new JsonArray();
        JsonArray progress = new JsonArray();
        for (Achievement achievement : list) {
            JsonObject set = tree.achievementSets.get(achievement.id);
            (set != null && set.get("type").getAsInt() == 2 ? progress : plain).add(achievementJson(achievement));
        }
        return obj("user_achievements", plain, "user_progress_achievements", progress);
    }

    JsonObject groupInfo(User user) {
        Social.Group group = social.groups.get(user.groupId);
        if (group == null) {
            return obj("group_id", 0, "group_name", "", "role", 0);
        }
        return obj("group_id", group.id, "group_name", group.name, "role", user.groupRole);
    }

    /** SimpleUser and GameUser. */
    JsonObject gameUser(User user) {
        return obj("user_id", user.id, "username", user.username, "unique_username", user.uniqueUsername,
                "level", user.slotLevel, "stack", 0, "bet", 0, "is_online", online(user) ? 2 : 1,
                "gift", giftOf(user));
    }

    JsonObject giftOf(User user) {
        return user.gift != null && user.gift.get("expire_date").getAsInt() > now() ? user.gift : null;
    }

    /** LoginUser, without user_achievements (the achievement hook wants both arrays at the top). */
    JsonObject loginUser(User user, long totalWinnings) {
        JsonObject json = gameUser(user);
        long start = tree.levelExperience(user.slotLevel);
        long end = Math.max(tree.levelExperience(user.slotLevel + 1), start + 1);
        merge(json, obj("slot_level", user.slotLevel, "slot_experience", user.experience,
                "slot_level_start_experience", start, "slot_level_end_experience", end,
                "slot_winnings_daily", user.winningsDaily, "slot_winnings_biggest", user.winningsBiggest,
                "bank_account", bank(user), "message", user.statusMessage, "onboarding", user.onboarding,
                "total_winnings", totalWinnings, "membership_expire_time", 0, "bundle_available", !user.reviewed,
                "value", 0));
        if (user.groupId != 0) {
            json.add("group_info", groupInfo(user));
        }
        return json;
    }

    private void issueTokens(User user, JsonObject packet) {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user);
        packet.addProperty("access_token", accessToken);
        packet.addProperty("mac_key", UUID.randomUUID().toString());
        packet.addProperty("refresh_token", user.refreshToken);
        packet.addProperty("token_type", "bearer");
        packet.addProperty("expires_in", 86400);
    }

    /** The login packet: tokens and everything ATAApplication, CrayfishApplication, CasinoApplication and LoginActivity read. */
    JsonObject loginPacket(User user, String version) {
        JsonObject packet = new JsonObject();
        issueTokens(user, packet);
        user.lastSeen = now();
        User referrer = user.referrerId != null ? users.get(user.referrerId) : null;
        if (moderators.contains(user.username)) {
            achievement(user, MODERATOR_ACHIEVEMENT).level = 1;
        }
        merge(packet, obj("server_time", now(), "version", version, "user", loginUser(user, 0),
                "bank_account", bank(user), "activity_id", null, "activity_sub_type", null,
                "group_create_cost_points", GROUP_CREATE_COST, "group_name_max_length", 24,
                "group_description_max_length", 140, "membership_expire_time", 0, "happy_period", null,
                "happy_period_multiplier", 2, "referral_code", user.referralCode,
                "referrer", referrer != null ? obj("user_id", referrer.id, "username", referrer.username) : null,
                "referral_balance_reward", REFERRAL_BALANCE, "referral_points_reward", REFERRAL_POINTS,
                "sale", user.onboarding ? null : slots.sale(), "store_promo", user.onboarding ? null : slots.storePromo(), "slot_tournaments", social.tournaments(),
                "promos", slots.promos(), "featured_products", user.onboarding ? new ArrayList<>() : List.of(slots.featuredProduct()), "referred_by", null,
                "startup_notice", startupNotice, "fb_connect_reward", FB_CONNECT_REWARD,
                "bonus_game", slots.dailyWheel(user)));
        merge(packet, freebie(user));
        merge(packet, achievements(user.achievements.values()));
        // the achievement hook's first array holds every achievement at login
        packet.get("user_achievements").getAsJsonArray().addAll(packet.getAsJsonArray("user_progress_achievements"));
        return packet;
    }

    JsonObject freebie(User user) {
        return obj("next_freebie_start_time", user.freebieStart, "next_freebie_collect_time", user.freebieCollect,
                "next_freebie_max_time", user.freebieMax, "next_freebie_max_amount", FREEBIE_AMOUNT,
                "is_boosted_freebie", false);
    }

    // ------------------------------------------------------------------------------------------
    // Login and registration

    private void registerLogin() {
        open("login/oauth", r -> {
            String grant = r.str("grant_type");
            String facebook = r.str("facebook_access_token");
            User user;
            if ("refresh_token".equals(grant)) {
                user = refreshTokens.get(r.str("refresh_token"));
                if (user == null) {
                    // a known account with no game user here: the client creates one
                    return obj("refresh_token", r.str("refresh_token"));
                }
            } else if ("urn:athinkingape:facebook:v1".equals(grant)) {
                if (facebook == null) {
                    throw new Fail("Facebook token missing");
                }
                user = facebookTokens.get(facebook);
                if (user == null) {
                    user = newUser(null);
                }
            } else if ("urn:athinkingape:temporary:v1".equals(grant)) {
                user = facebook != null && facebookTokens.containsKey(facebook) ? facebookTokens.get(facebook) : newUser(null);
            } else {
                throw new Fail("Unsupported grant type " + grant);
            }
            if (facebook != null) {
                linkFacebook(user, facebook);
            }
            return loginPacket(user, r.str("version"));
        });
        open("registration/oauth/create_user", r -> {
            String refresh = r.str("refresh_token");
            String facebook = r.str("facebook_access_token");
            User user = refresh != null ? refreshTokens.get(refresh) : facebook != null ? facebookTokens.get(facebook) : null;
            if (user == null) {
                user = newUser(r.str("username"));
                if (refresh != null) {
                    refreshTokens.remove(user.refreshToken);
                    user.refreshToken = refresh;
                    refreshTokens.put(refresh, user);
                }
            }
            if (facebook != null) {
                linkFacebook(user, facebook);
            }
            return loginPacket(user, r.str("version"));
        });
        route("registration/oauth/delete_game_user", r -> {
            User user = r.user;
            social.forget(user);
            slots.leave(user);
            users.remove(user.id);
            accessTokens.values().removeIf(u -> u == user);
            refreshTokens.values().removeIf(u -> u == user);
            facebookTokens.values().removeIf(u -> u == user);
            return new JsonObject();
        });
        open("registration/generate_verification_code", r -> new JsonObject());
        open("login/report_install", r -> new JsonObject());
        open("login/get_ataid_login_methods", r -> obj("login_methods", new ArrayList<>()));
        route("login/resume_connection", r -> new JsonObject());
        route("login/android/resume_connection", r -> new JsonObject());
        route("login/update_marketing_consent", r -> new JsonObject());
        open("logout", r -> {
            accessTokens.values().removeIf(u -> u == r.user);
            return new JsonObject();
        });
        route("link/facebook", r -> {
            linkFacebook(r.user, r.str("facebook_access_token"));
            return withBank(r.user, new JsonObject());
        });
        open("metrics/android/event", r -> new JsonObject());
        route("push_notification/register", r -> {
            r.user.pushToken = r.str("token");
            return new JsonObject();
        });
        route("push_notification/unregister", r -> new JsonObject());
        route("push_notification/update_settings", r -> new JsonObject());
        route("push_notification/acknowledge", r -> new JsonObject());
        route("message/send_feedback", r -> new JsonObject());
        open("cross_promo/get_cross_promos", r -> json(List.of(obj("id", 1, "title", "More Games",
                "description", "Other games from the makers of this casino.",
                "logo", "media/images/cross_promo/logo_1.png", "banner", "media/images/cross_promo/banner_1.png"))));
        route("cross_promo/on_click", r -> obj("url", "https://www.apps.example/games/" + r.num("cross_promo_id", 0)));
    }

    /** Links a Facebook token to the user; the first link pays the connect reward. */
    void linkFacebook(User user, String token) throws Fail {
        if (token == null) {
            throw new Fail("Facebook token missing");
        }
        facebookTokens.put(token, user);
        user.facebookToken = token;
        if (!user.facebookRewarded) {
            user.facebookRewarded = true;
            pay(user, FB_CONNECT_REWARD, 0);
        }
    }

    /** A few other players, so lists, searches and leaderboards have someone in them. */
    private void seedPlayers() throws Fail {
        String[] names = {"Lucky Lou", "Ace Annie", "Max Spin"};
        for (int i = 0; i < names.length; i++) {
            User user = newUser(names[i]);
            seeded.add(user);
            if (i > 0) {
                // Ace Annie and Max Spin are Facebook friends of the user signed in to Facebook
                linkFacebook(user, ShadowFacebook.token(ShadowFacebook.USERS[i][0]));
            }
            user.onboarding = false;
            user.experience = 2000L * (i + 1) * (i + 1);
            slots.levelUp(user, new ArrayList<Achievement>());
            user.balance = 40000L + 35000L * i;
            user.winningsDaily = 3000L * (3 - i);
            user.winningsBiggest = 9000L * (i + 1);
            user.totalWinnings = user.winningsBiggest;
            user.statusMessage = "Feeling lucky!";
        }
        social.chat(null, "Welcome to the casino! Be kind in the chat.", 0);
        social.chat(userByName("Lucky Lou"), "Good luck, everyone!", 0);
    }

    // ------------------------------------------------------------------------------------------
    // The shipped tech tree

    /** The parts of raw/techtree.json and raw/slot_machine_<id>.json the server plays by. */
    static class TechTree {
        final File raw;
        final Map<Integer, JsonObject> slotRuleSets = new LinkedHashMap<>();
        final Map<Integer, JsonObject> achievementSets = new LinkedHashMap<>();
        final Map<Integer, JsonObject> items = new LinkedHashMap<>();
        final Map<Integer, JsonObject> machineConfigs = new HashMap<>();
        /** Pay table rows by machine id and symbol id. */
        final Map<String, JsonObject> payTables = new HashMap<>();
        JsonObject vipSet;

        TechTree(File raw) throws IOException {
            this.raw = raw;
            JsonObject tree = JsonParser.parseString(read("techtree.json")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject("slot_rule_sets").entrySet()) {
                int id = Integer.parseInt(entry.getKey());
                slotRuleSets.put(id, entry.getValue().getAsJsonObject());
                File config = new File(raw, "slot_machine_" + id + ".json");
                if (config.exists()) {
                    machineConfigs.put(id, JsonParser.parseString(read(config.getName())).getAsJsonObject());
                }
            }
            for (JsonElement row : tree.getAsJsonObject("slot_pay_tables").asMap().values()) {
                JsonObject payout = row.getAsJsonObject();
                payTables.put(payout.get("slot_machine_id").getAsInt() + "/" + payout.get("symbol_id").getAsInt(), payout);
            }
            for (String section : new String[] {"achievement_sets", "reward_achievements"}) {
                if (tree.has(section)) {
                    for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject(section).entrySet()) {
                        JsonObject set = entry.getValue().getAsJsonObject();
                        achievementSets.put(Integer.parseInt(entry.getKey()), set);
                        if (vipSet == null && set.get("type").getAsInt() == 0) {
                            vipSet = set;
                        }
                    }
                }
            }
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject("items").entrySet()) {
                items.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsJsonObject());
            }
        }

        String read(String name) throws IOException {
            return new String(Files.readAllBytes(new File(raw, name).toPath()), StandardCharsets.UTF_8);
        }

        /** Experience needed for a VIP level; past the top level, the top level's. */
        long levelExperience(int level) {
            JsonObject requirements = vipSet.getAsJsonObject("level_requirements");
            int top = vipSet.get("max_level").getAsInt();
            JsonElement value = requirements.get(String.valueOf(Math.min(level, top)));
            return value == null ? 0 : value.getAsLong();
        }

        int levelFor(long experience) {
            int level = 1;
            while (level < vipSet.get("max_level").getAsInt() && experience >= levelExperience(level + 1)) {
                level++;
            }
            return level;
        }

        /** A per-level value of an achievement set (level_rewards, level_requirements), 0 when absent. */
        static long levelValue(JsonObject set, String field, int level) {
            JsonElement value = set.getAsJsonObject(field).get(String.valueOf(level));
            return value == null ? 0 : value.getAsLong();
        }

        /** level_client_data.<level>.<field> of an achievement set, or null. */
        static Integer clientData(JsonObject set, int level, String field) {
            JsonObject data = set.getAsJsonObject("level_client_data");
            JsonObject levelData = data == null ? null : data.getAsJsonObject(String.valueOf(level));
            return levelData == null || !levelData.has(field) ? null : levelData.get(field).getAsInt();
        }
    }

    // ------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        MediaServer media = MediaServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("Game server stand-in at https://127.0.0.1:" + server.getPort()
                + "/game/, media stand-in at http://127.0.0.1:" + media.getPort() + "/");
    }
}

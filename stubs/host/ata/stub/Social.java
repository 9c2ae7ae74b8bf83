/*
 * Registers request handlers on the owning GameServer for profiles, following and friendship, chip
 * gifts, private messages and chat, groups, gifts, leaderboards, the reward inbox and achievement
 * rewards, and keeps all of their state in in-memory maps and lists keyed by user id, with ids
 * drawn from counters. register() installs the routes, and the constructor first builds one
 * tournament on the first slot rule set that runs from an hour before construction to a day after.
 * A friendship is never stored: it is two users who each follow the other, and friend requests are
 * followers not followed back. The non-private methods, such as follow, sendChips, sendMessage,
 * chat, slotWin, groupWinnings, reward, forget and machineBoards, let the server act on and feed
 * this state outside the routes. Refusals are thrown as Fail.
 */
package ata.stub;

import static ata.stub.GameServer.json;
import static ata.stub.GameServer.merge;
import static ata.stub.GameServer.now;
import static ata.stub.GameServer.obj;
import static ata.stub.GameServer.withBank;

import ata.stub.GameServer.Achievement;
import ata.stub.GameServer.Fail;
import ata.stub.GameServer.Request;
import ata.stub.GameServer.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * The game server stand-in's social side (part of GameServer): profiles, relationships and chip
 * gifts, private messages, chat, groups, wall comments, item gifts, notices, leaderboards, the
 * reward inbox, achievement rewards, referrals, uploads and moderation.
 */
class Social {

    static final int CHIP_GIFT = 500;
    static final int ACTIVITY_SLOTS = 2;
    static final int ROLE_OWNER = 1;
    static final int ROLE_MEMBER = 3;
    static final int ROLE_PENDING = 4;
    static final int GROUP_LIMIT = 50;
    /** Board types: a machine's board is MACHINE_BOARD + its id, a tournament's TOURNAMENT_BOARD + its id. */
    static final int MACHINE_BOARD = 100;
    static final int TOURNAMENT_BOARD = 200;
    /** Transient notice types (ata.crayfish.models.TransientNotice). */
    static final int TRANSIENT_INVITE = 4;
    static final int TRANSIENT_CHIPS_RECEIVED = 5;
    static final int TRANSIENT_CHIPS_ACCEPTED = 6;
    static final int TRANSIENT_PRIVATE_MESSAGE = 9;

    static class Group {
        int id;
        int ownerId;
        String name;
        String description;
        boolean autoAccept;
        long winnings;
        final Map<Integer, Integer> roles = new LinkedHashMap<>();
    }

    static class Message {
        int id;
        int from;
        int to;
        String text;
        int timestamp;
        boolean read;
        final Set<Integer> clearedBy = new HashSet<>();
    }

    private final GameServer server;
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** Whom each user follows; two users following each other are friends. */
    private final Map<Integer, Set<Integer>> following = new HashMap<>();
    /** Whose wall posts each user blocks. */
    private final Map<Integer, Set<Integer>> blocked = new HashMap<>();
    /** Reports of players, photos, wall posts and messages, as "reporter: what". */
    final List<String> reports = new ArrayList<>();
    /** Users a moderator stopped from messaging, and from uploading pictures. */
    final Set<Integer> messagingDisabled = new HashSet<>();
    final Set<Integer> uploadDisabled = new HashSet<>();
    /** Uncollected chips by recipient, then sender, with the time sent. */
    final Map<Integer, Map<Integer, Integer>> chipGifts = new HashMap<>();
    private final Map<String, Integer> chipsSent = new HashMap<>();
    /** The group info each user's last notice poll carried. */
    private final Map<Integer, JsonObject> polledGroupInfo = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<JsonObject> casinoChat = new ArrayList<>();
    private final List<JsonObject> newsChat = new ArrayList<>();
    final Map<Integer, List<JsonObject>> groupChat = new HashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> rewardInbox = new HashMap<>();
    /** The last minute's nav bar banners, by recipient. */
    private final Map<Integer, List<JsonObject>> transientNotices = new HashMap<>();
    private int nextTransientId = 1;
    /** Slot winnings by machine, then user: the machines' boards. */
    private final Map<Integer, Map<Integer, Long>> machineWinnings = new HashMap<>();
    /** Each player's biggest single win in the tournament: its board. */
    private final Map<Integer, Long> tournamentWins = new HashMap<>();
    /** The slot tournament, on the first machine, running for a day from the server's start. */
    final JsonObject tournament;
    private int nextGroupId = 1;
    private int nextMessageId = 1;
    private int nextChatId = 1;
    private int nextCommentId = 1;
    private int nextRewardId = 1;
    private long nextFileId = 1;

    Social(GameServer server) {
        this.server = server;
        int machineId = server.tree.slotRuleSets.keySet().iterator().next();
        tournament = obj("id", 1, "slot_machine_id", machineId, "title",
                server.tree.slotRuleSets.get(machineId).get("title").getAsString() + " Tournament",
                "description", "The biggest single win takes the top prize", "leaderboard_type", TOURNAMENT_BOARD + 1,
                "start_date", now() - 3600, "end_date", now() + 86400, "rewards", boardRewards(TOURNAMENT_BOARD + 1));
    }

    void register() {
        registerProfile();
        registerRelationships();
        registerMessages();
        registerGroups();
        registerRewards();
    }

    // ------------------------------------------------------------------------------------------
    // Profiles, uploads, reports, moderation

    private void registerProfile() {
        server.route("user/profile_update", r -> {
            User user = r.user;
            String username = r.str("username");
            if (username == null || username.trim().isEmpty() || username.trim().length() > 20) {
                throw new Fail("Please choose a name of 1 to 20 letters");
            }
            String unique = r.str("unique_username");
            if (unique != null) {
                User other = server.userByName(unique);
                if (other != null && other != user) {
                    throw new Fail("That username is taken");
                }
                user.uniqueUsername = unique;
            }
            user.username = username.trim();
            if (r.str("avatar_type") != null) {
                user.avatarType = r.num("avatar_type", 0);
                user.avatarId = r.lng("avatar_id", user.avatarType == 0 ? 1 : 0);
            }
            user.onboarding = false;
            return server.loginUser(user, 0);
        });
        server.route("user/get_profile", r -> profile(r.user, server.user(r.num("profile_user_id", 0))));
        server.route("user/status_message_update", r -> {
            r.user.statusMessage = r.str("status_message");
            return obj("status_message", r.user.statusMessage);
        });
        server.route("file/upload_image_start", r -> {
            if (uploadDisabled.contains(r.user.id)) {
                throw new Fail("Uploading pictures has been disabled for you");
            }
            long fileId = nextFileId++;
            return json(List.of(obj("file_id", fileId, "url", "http://127.0.0.1/upload/" + fileId,
                    "key_field", "file", "post_parameters", obj("Content-Type", "image/jpeg"))));
        });
        server.route("file/upload_image_complete", r -> {
            if (MediaServer.upload(r.lng("file_id", 0)) == null) {
                throw new Fail("The upload did not arrive");
            }
            // the picture becomes the user's avatar
            r.user.avatarType = 3;
            r.user.avatarId = r.lng("file_id", 0);
            return new JsonObject();
        });
        server.route("user/report_inappropriate", r -> report(r, (r.num("type", 0) == 1 ? "photo of " : "player ")
                + server.user(r.num("report_user_id", 0)).username + (r.str("comment") != null ? ": " + r.str("comment") : "")));
        server.route("user/report_wall_post", r -> report(r, "wall post " + r.num("comment_id", 0) + " by "
                + server.user(r.num("post_user_id", 0)).username));
        server.route("user/report_message", r -> report(r, "message " + r.num("reported_message_id", 0) + " by "
                + server.user(r.num("report_user_id", 0)).username));
        server.route("privacy/comments/set_blocked_user", r -> {
            User from = server.user(r.num("from_user_id", 0));
            if (r.bool("blocked")) {
                blocked.computeIfAbsent(r.user.id, k -> new HashSet<>()).add(from.id);
                unfollow(r.user, from);
                unfollow(from, r.user);
            } else {
                blocked.getOrDefault(r.user.id, new HashSet<>()).remove(from.id);
            }
            return new JsonObject();
        });
        // a short label for the list, and the reason it stands for
        server.route("moderator/get_quick_messages", r -> obj("Spamming", "Spamming other players",
                "Offensive language", "Offensive language towards other players",
                "Inappropriate picture", "An inappropriate profile picture"));
        server.route("moderator/disable_messaging", r -> {
            messagingDisabled.add(server.user(r.num("disabled_user_id", 0)).id);
            return report(r, "messaging disabled: " + r.str("comment"));
        });
        server.route("moderator/disable_upload_image", r -> {
            uploadDisabled.add(server.user(r.num("disabled_user_id", 0)).id);
            return report(r, "uploads disabled: " + r.str("comment"));
        });
        server.route("message/get_comments", r -> {
            int wallId = r.num("comment_user_id", 0);
            int offset = r.num("offset", 0);
            int limit = r.num("limit", 50);
            JsonArray wall = new JsonArray();
            for (int i = comments.size() - 1; i >= 0; i--) {
                if (comments.get(i).get("recipient_id").getAsInt() == wallId) {
                    wall.add(comments.get(i));
                }
            }
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(wall.size(), offset + limit); i++) {
                page.add(wall.get(i));
            }
            return page;
        });
        server.route("message/send_comment", r -> {
            User wall = server.user(r.num("recipient_id", 0));
            if (blocks(wall, r.user)) {
                throw new Fail(wall.username + " is not taking wall posts from you");
            }
            speaks(r.user);
            return comment(r.user, wall, r.str("comment"), 0);
        });
        server.route("message/delete_comment", r -> {
            int id = r.num("comment_id", 0);
            comments.removeIf(c -> c.get("id").getAsInt() == id && (c.get("user_id").getAsInt() == r.user.id
                    || c.get("recipient_id").getAsInt() == r.user.id));
            return new JsonObject();
        });
    }

    /** Profile: a user as the viewer sees them. */
    private JsonObject profile(User viewer, User user) {
        int relationship = (follows(viewer, user) ? 1 : 0) + (follows(user, viewer) ? 2 : 0);
        List<JsonObject> achievements = new ArrayList<>();
        for (Achievement achievement : user.achievements.values()) {
            achievements.add(GameServer.achievementJson(achievement));
        }
        JsonObject json = server.gameUser(user);
        merge(json, obj("chip_gift_sending_disabled", chipsSentRecently(viewer, user),
                "comments_blocked", blocks(viewer, user), "num_friend", friends(user).size(),
                "num_following", followingOf(user).size(), "num_follower", followers(user).size(),
                "relationship", relationship, "tier", user.slotLevel >= 4 ? "Gold" : user.slotLevel >= 2 ? "Silver" : "Bronze",
                "profile_bank_account", GameServer.bank(user), "slot_level", user.slotLevel,
                "slot_winnings_biggest", user.winningsBiggest, "poker_winnings_biggest", 0,
                "highest_balance", user.highestBalance, "blackjack_win_streak_longest", 0,
                "other_user_achievements", achievements, "status_message", user.statusMessage));
        if (user.groupId != 0) {
            json.add("group_info", server.groupInfo(user));
        }
        return merge(json, activity(user));
    }

    private JsonObject report(Request r, String what) {
        reports.add(r.user.username + ": " + what);
        return new JsonObject();
    }

    private boolean blocks(User user, User other) {
        return blocked.getOrDefault(user.id, Set.of()).contains(other.id);
    }

    /** Refuses a user whom a moderator stopped from messaging. */
    private void speaks(User user) throws Fail {
        if (messagingDisabled.contains(user.id)) {
            throw new Fail("Messaging has been disabled for you");
        }
    }

    /** The slot room a user plays in, as the activity fields of Friend and Profile. */
    private JsonObject activity(User user) {
        if (user.room == null) {
            return obj("activity_id", 0, "activity_type", 0, "activity_sub_type", 0);
        }
        return obj("activity_id", user.room.id, "activity_type", ACTIVITY_SLOTS, "activity_sub_type", user.room.machineId);
    }

    private JsonObject comment(User from, User wall, String text, int itemId) throws Fail {
        if (text == null || text.trim().isEmpty()) {
            throw new Fail("Your post is empty");
        }
        JsonObject comment = obj("id", nextCommentId++, "user_id", from.id, "username", from.username,
                "recipient_id", wall.id, "comment", text, "timestamp", now(), "item_id", itemId);
        comments.add(comment);
        if (wall != from) {
            server.notice(wall, GameServer.NOTICE_COMMENT, from.username + " wrote on your wall", from);
        }
        return comment;
    }

    // ------------------------------------------------------------------------------------------
    // Relationships and chips

    boolean follows(User a, User b) {
        return following.getOrDefault(a.id, Set.of()).contains(b.id);
    }

    private List<User> followingOf(User user) {
        List<User> list = new ArrayList<>();
        for (int id : following.getOrDefault(user.id, Set.of())) {
            if (server.users.containsKey(id)) {
                list.add(server.users.get(id));
            }
        }
        return list;
    }

    private List<User> followers(User user) {
        List<User> list = new ArrayList<>();
        for (User other : server.users.values()) {
            if (follows(other, user)) {
                list.add(other);
            }
        }
        return list;
    }

    List<User> friends(User user) {
        List<User> list = new ArrayList<>();
        for (User other : followingOf(user)) {
            if (follows(other, user)) {
                list.add(other);
            }
        }
        return list;
    }

    /** Followers the user does not follow back: the friend requests. */
    private List<User> requests(User user) {
        List<User> list = new ArrayList<>();
        for (User other : followers(user)) {
            if (!follows(user, other)) {
                list.add(other);
            }
        }
        return list;
    }

    JsonObject follow(User from, User to) throws Fail {
        if (from == to) {
            throw new Fail("You can't add yourself");
        }
        if (following.computeIfAbsent(from.id, k -> new HashSet<>()).add(to.id)) {
            if (follows(to, from)) {
                server.notice(to, GameServer.NOTICE_NEW_FRIEND, from.username + " is now your friend", from);
            } else {
                server.notice(to, GameServer.NOTICE_NEW_FOLLOWER, from.username + " wants to be your friend", from);
            }
        }
        return obj("followers_count", requests(from).size(), "user_id", to.id);
    }

    private void unfollow(User from, User to) {
        following.getOrDefault(from.id, new HashSet<>()).remove(to.id);
    }

    private boolean chipsSentRecently(User from, User to) {
        Integer sent = chipsSent.get(from.id + "/" + to.id);
        return sent != null && now() - sent < 86400;
    }

    /** Friend: a user in a list, as the viewer sees them. */
    private JsonObject friend(User viewer, User user) {
        Integer received = chipGifts.getOrDefault(viewer.id, Map.of()).get(user.id);
        JsonObject json = server.gameUser(user);
        merge(json, obj("bidirectional", follows(viewer, user) && follows(user, viewer), "slot_level", user.slotLevel,
                "chip_gift_sending_disabled", chipsSentRecently(viewer, user), "chip_gift_received", received != null,
                "chip_gift_received_recently", received != null && now() - received < 3600));
        return merge(json, activity(user));
    }

    private JsonArray friendList(User viewer, List<User> list, Request r) {
        int offset = r.num("offset", 0);
        int limit = r.num("limit", 100);
        JsonArray array = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            array.add(friend(viewer, list.get(i)));
        }
        return array;
    }

    private void registerRelationships() {
        server.route("relationship/add_relationship", r -> {
            if (r.num("follower_id", r.user.id) != r.user.id) {
                throw new Fail("You can only add friends for yourself");
            }
            return follow(r.user, server.user(r.num("followed_id", 0)));
        });
        server.route("relationship/add_relationship_by_username", r -> follow(r.user, named(r.str("followed_username"))));
        server.route("chat/add_contact_by_name", r -> follow(r.user, named(r.str("other_username"))));
        server.route("relationship/break_relationship", r -> {
            User follower = server.user(r.num("follower_id", 0));
            User followed = server.user(r.num("followed_id", 0));
            if (follower != r.user && followed != r.user) {
                throw new Fail("Not your relationship");
            }
            unfollow(follower, followed);
            return new JsonObject();
        });
        server.route("relationship/unfriend_user", r -> {
            User other = server.user(r.num("friend_id", 0));
            unfollow(r.user, other);
            unfollow(other, r.user);
            return new JsonObject();
        });
        server.route("relationship/get_friends", r -> {
            List<User> list = friends(r.user);
            if (r.num("sort_type", 0) != 0) {
                list.sort(Comparator.comparing((User u) -> !GameServer.online(u)).thenComparing(u -> u.username));
            }
            JsonArray friends = friendList(r.user, list, r);
            return obj("friends", friends, "array", friends);
        });
        server.route("relationship/get_followed", r -> {
            List<User> list = followingOf(r.user);
            if (!r.bool("include_friends") && r.str("include_friends") != null) {
                list.removeIf(u -> follows(u, r.user));
            }
            return obj("array", friendList(r.user, list, r));
        });
        server.route("relationship/get_followers", r -> {
            List<User> list = r.bool("include_friends") ? followers(r.user) : requests(r.user);
            return obj("array", friendList(r.user, list, r));
        });
        server.route("relationship/search_friends", r -> {
            String query = slug(r.str("query"));
            List<User> list = new ArrayList<>();
            for (User user : server.users.values()) {
                if (user != r.user && (slug(user.username).startsWith(query) || slug(user.uniqueUsername).startsWith(query))) {
                    list.add(user);
                }
            }
            return obj("array", friendList(r.user, list, r));
        });
        server.route("relationship/send_chips", r -> sendChips(r.user, server.user(r.num("friend_id", 0))));
        server.route("relationship/collect_chips", r -> {
            User friend = server.user(r.num("friend_id", 0));
            if (chipGifts.getOrDefault(r.user.id, new HashMap<>()).remove(friend.id) == null) {
                throw new Fail("No chips to collect from " + friend.username);
            }
            server.pay(r.user, CHIP_GIFT, 0);
            transientNotice(friend, TRANSIENT_CHIPS_ACCEPTED, r.user, obj());
            return withBank(r.user, obj("amount", CHIP_GIFT));
        });
        server.route("relationship/send_activity_invite", r -> {
            User invited = server.user(r.num("invite_user_id", 0));
            server.notice(invited, GameServer.NOTICE_GROUP, r.user.username + " invites you to play", r.user);
            if (r.user.room != null) {
                transientNotice(invited, TRANSIENT_INVITE, r.user, merge(obj(), activity(r.user)));
            }
            return new JsonObject();
        });
        server.route("poll/get_previews", r -> obj("previews", friendActivities(r.user)));
        server.route("poll/get_activities", r -> obj("activities", friendActivities(r.user)));
        server.route("distribution/submit_referral_code", r -> {
            User referrer = null;
            for (User user : server.users.values()) {
                if (user.referralCode.equalsIgnoreCase(String.valueOf(r.str("referral_code")))) {
                    referrer = user;
                }
            }
            if (referrer == null || referrer == r.user) {
                throw new Fail("That referral code is not valid");
            }
            if (r.user.referrerId != null) {
                throw new Fail("You have already used a referral code");
            }
            r.user.referrerId = referrer.id;
            server.pay(r.user, GameServer.REFERRAL_BALANCE, GameServer.REFERRAL_POINTS);
            server.pay(referrer, GameServer.REFERRAL_BALANCE, GameServer.REFERRAL_POINTS);
            server.notice(referrer, GameServer.NOTICE_REFERRAL, r.user.username + " used your referral code", r.user);
            return withBank(r.user, obj("referrer", obj("user_id", referrer.id, "username", referrer.username)));
        });
        server.route("distribution/set_facebook_referrals", r -> new JsonObject());
    }

    JsonObject sendChips(User from, User friend) throws Fail {
        if (!friends(from).contains(friend)) {
            throw new Fail("You can only send chips to friends");
        }
        if (chipsSentRecently(from, friend)) {
            throw new Fail("You already sent chips to " + friend.username + " today");
        }
        chipsSent.put(from.id + "/" + friend.id, now());
        chipGifts.computeIfAbsent(friend.id, k -> new LinkedHashMap<>()).put(from.id, now());
        server.notice(friend, GameServer.NOTICE_CHIPS_RECEIVED, from.username + " sent you chips", from);
        transientNotice(friend, TRANSIENT_CHIPS_RECEIVED, from, obj());
        return new JsonObject();
    }

    private User named(String username) throws Fail {
        User user = username == null ? null : server.userByName(username);
        if (user == null) {
            throw new Fail("No player is called " + username);
        }
        return user;
    }

    private static String slug(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "-").replaceAll("[^\\w-]", "");
    }

    /** GameActivity: the slot rooms the user's friends play in. */
    private JsonArray friendActivities(User user) {
        JsonArray activities = new JsonArray();
        for (User friend : friends(user)) {
            if (friend.room != null) {
                List<Integer> known = new ArrayList<>();
                List<JsonObject> players = new ArrayList<>();
                for (User player : friend.room.users) {
                    known.add(player.id);
                    players.add(server.gameUser(player));
                }
                JsonObject rule = server.tree.slotRuleSets.get(friend.room.machineId);
                activities.add(merge(activity(friend), obj("source", 0, "data", obj("source", 0,
                        "details", obj("known_users", known, "users", players),
                        "title", rule.get("title").getAsString(), "subtitle", friend.username + " is playing",
                        "start_time", 0))));
            }
        }
        return activities;
    }

    // ------------------------------------------------------------------------------------------
    // Private messages and chat

    private void registerMessages() {
        server.route("private_message/send_message", r -> sendMessage(r.user, server.user(r.num("to_user_id", 0)), r.str("message")));
        server.route("private_message/get_conversation", r -> {
            User other = server.user(r.num("other_user_id", 0));
            int lastId = r.num("lastId", 0);
            JsonObject conversation = conversation(r.user, other, lastId);
            for (Message message : thread(r.user, other)) {
                if (message.to == r.user.id) {
                    message.read = true;
                }
            }
            return conversation;
        });
        server.route("private_message/get_inbox", r -> {
            Map<Integer, User> partners = new LinkedHashMap<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (!message.clearedBy.contains(r.user.id) && (message.from == r.user.id || message.to == r.user.id)) {
                    int other = message.from == r.user.id ? message.to : message.from;
                    if (server.users.containsKey(other)) {
                        partners.putIfAbsent(other, server.users.get(other));
                    }
                }
            }
            JsonArray conversations = new JsonArray();
            int unread = 0;
            for (User other : partners.values()) {
                JsonObject conversation = conversation(r.user, other, -1);
                unread += conversation.get("unread_messages_count").getAsInt() > 0 ? 1 : 0;
                conversations.add(conversation);
            }
            return obj("conversations", conversations, "total_unread_conversation_count", unread);
        });
        server.route("private_message/clear_private_messages", r -> {
            User other = server.user(r.num("other_user_id", 0));
            for (Message message : thread(r.user, other)) {
                message.clearedBy.add(r.user.id);
            }
            return new JsonObject();
        });
        server.route("message/send_chat", r -> {
            speaks(r.user);
            return chat(r.user, r.str("message"), 0);
        });
        server.route("message/send_group_chat", r -> {
            if (r.user.groupId != r.num("group_id", 0) || !member(r.user)) {
                throw new Fail("You are not in this group");
            }
            speaks(r.user);
            return chat(r.user, r.str("message"), r.user.groupId);
        });
        server.route("poll/global_chat", r -> obj("casino_chat", since(casinoChat, r.num("casino_chat_last_id", 0)),
                "news_chat", since(newsChat, r.num("news_chat_last_id", 0)), "activity_local_chat", new JsonArray()));
        server.route("poll/group_chat", r -> obj("group_chat",
                since(groupChat.getOrDefault(r.num("group_id", 0), List.of()), r.num("group_chat_last_id", 0))));
        server.route("poll/notices", this::notices);
        server.route("message/set_notices_last_viewed_id", r -> {
            r.user.lastNoticeViewed = Math.max(r.user.lastNoticeViewed, r.num("last_viewed_id", 0));
            return new JsonObject();
        });
    }

    /** A banner for the user's nav bar (TransientNotice), from another player; the client shows those at most 40 s old. */
    private void transientNotice(User to, int type, User from, JsonObject data) {
        data.addProperty("user_id", from.id);
        data.addProperty("username", from.username);
        transientNotices.computeIfAbsent(to.id, k -> new ArrayList<>())
                .add(obj("id", nextTransientId++, "type", type, "timestamp", now(), "data", data));
    }

    JsonObject sendMessage(User from, User to, String text) throws Fail {
        speaks(from);
        if (text == null || text.trim().isEmpty()) {
            throw new Fail("Your message is empty");
        }
        Message message = new Message();
        message.id = nextMessageId++;
        message.from = from.id;
        message.to = to.id;
        message.text = text;
        message.timestamp = now();
        messages.add(message);
        transientNotice(to, TRANSIENT_PRIVATE_MESSAGE, from, obj("message", text));
        return messageJson(message);
    }

    private List<Message> thread(User user, User other) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (!message.clearedBy.contains(user.id) && ((message.from == user.id && message.to == other.id)
                    || (message.from == other.id && message.to == user.id))) {
                list.add(message);
            }
        }
        return list;
    }

    private static JsonObject messageJson(Message message) {
        return obj("id", message.id, "from_user_id", message.from, "to_user_id", message.to,
                "timestamp", message.timestamp, "message", message.text, "message_type", 1, "game_id", 0);
    }

    /** Conversation: messages after lastId, or only the newest for -1. */
    private JsonObject conversation(User user, User other, int lastId) {
        List<Message> thread = thread(user, other);
        JsonArray list = new JsonArray();
        int unread = 0;
        for (Message message : thread) {
            if (message.to == user.id && !message.read) {
                unread++;
            }
            if (lastId >= 0 && message.id > lastId) {
                list.add(messageJson(message));
            }
        }
        if (lastId < 0 && !thread.isEmpty()) {
            list.add(messageJson(thread.get(thread.size() - 1)));
        }
        return obj("other_user_id", other.id, "other_username", other.username, "messages", list,
                "is_online", GameServer.online(other), "unread_messages_count", unread,
                "total_unread_messages_count", unread);
    }

    private int unreadConversations(User user) {
        Set<Integer> senders = new HashSet<>();
        for (Message message : messages) {
            if (message.to == user.id && !message.read && !message.clearedBy.contains(user.id)) {
                senders.add(message.from);
            }
        }
        return senders.size();
    }

    /** Posts to the casino chat (groupId 0), or, from nobody, to the news. */
    JsonObject chat(User from, String text, int groupId) throws Fail {
        if (text == null || text.trim().isEmpty()) {
            throw new Fail("Your message is empty");
        }
        JsonObject chat = obj("id", nextChatId++, "message", text, "user_id", from != null ? from.id : 0,
                "username", from != null ? from.username : "Casino", "timestamp", now());
        List<JsonObject> list = from == null ? newsChat : groupId == 0 ? casinoChat : groupChat.computeIfAbsent(groupId, k -> new ArrayList<>());
        list.add(chat);
        if (list.size() > 100) {
            list.remove(0);
        }
        return chat;
    }

    private static JsonArray since(List<JsonObject> list, int lastId) {
        JsonArray array = new JsonArray();
        for (JsonObject element : list) {
            if (element.get("id").getAsInt() > lastId) {
                array.add(element);
            }
        }
        return array;
    }

    /** PacketPollNotices, with the bank account and group info the client's hooks apply. */
    private JsonObject notices(Request r) {
        User user = r.user;
        int lastId = r.num("notices_last_id", 0);
        JsonArray notices = new JsonArray();
        for (JsonObject notice : user.notices) {
            if (notice.get("id").getAsInt() > lastId) {
                notices.add(notice);
            }
        }
        int joinRequests = 0;
        Group group = groups.get(user.groupId);
        if (group != null && group.ownerId == user.id) {
            joinRequests = (int) group.roles.values().stream().filter(role -> role == ROLE_PENDING).count();
        }
        int inbox = 0;
        for (JsonObject reward : rewardInbox.getOrDefault(user.id, List.of())) {
            inbox += reward.get("collected").getAsBoolean() ? 0 : 1;
        }
        JsonArray transients = new JsonArray();
        List<JsonObject> recent = transientNotices.getOrDefault(user.id, new ArrayList<>());
        recent.removeIf(notice -> now() - notice.get("timestamp").getAsInt() > 60);
        for (JsonObject notice : recent) {
            if (notice.get("id").getAsInt() > r.num("transient_notices_last_id", 0)) {
                transients.add(notice);
            }
        }
        JsonObject answer = obj("notices", notices, "transient_notices", transients, "reward_inbox_count", inbox,
                "followers_count", requests(user).size(), "unread_conversation_count", unreadConversations(user),
                "chip_gift_count", chipGifts.getOrDefault(user.id, Map.of()).size(),
                "group_join_requests", joinRequests,
                "last_notice_id", user.notices.isEmpty() ? 0 : user.notices.get(user.notices.size() - 1).get("id").getAsInt(),
                "bank_account", GameServer.bank(user));
        // the group info only when it changed since the player's last poll: the client tells its listeners at each one
        JsonObject groupInfo = server.groupInfo(user);
        if (!groupInfo.equals(polledGroupInfo.put(user.id, groupInfo))) {
            answer.add("user_group_info", groupInfo);
        }
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Groups

    private boolean member(User user) {
        return user.groupId != 0 && (user.groupRole == ROLE_OWNER || user.groupRole == ROLE_MEMBER);
    }

    private Group group(int id) throws Fail {
        Group group = groups.get(id);
        if (group == null) {
            throw new Fail("No such group");
        }
        return group;
    }

    private Group owned(Request r) throws Fail {
        Group group = group(r.num("group_id", 0));
        if (group.ownerId != r.user.id) {
            throw new Fail("Only the group's owner can do that");
        }
        return group;
    }

    private int members(Group group) {
        return (int) group.roles.values().stream().filter(role -> role != ROLE_PENDING).count();
    }

    private int rank(Group group) {
        int rank = 1;
        for (Group other : groups.values()) {
            rank += other.winnings > group.winnings ? 1 : 0;
        }
        return rank;
    }

    private JsonObject groupJson(Group group) {
        return obj("id", group.id, "owner_id", group.ownerId, "auto_accept_join", group.autoAccept, "rank", rank(group),
                "member_count", members(group), "member_limit", GROUP_LIMIT, "winnings", group.winnings,
                "name", group.name, "description", group.description);
    }

    private JsonObject simpleGroup(Group group) {
        return obj("id", group.id, "name", group.name, "winnings", group.winnings, "member_count", members(group),
                "member_limit", GROUP_LIMIT, "auto_accept_join", group.autoAccept, "rank", rank(group));
    }

    private JsonArray groupUsers(Group group, boolean pending) {
        JsonArray array = new JsonArray();
        int rank = 1;
        for (Map.Entry<Integer, Integer> entry : group.roles.entrySet()) {
            User user = server.users.get(entry.getKey());
            if (user != null && (entry.getValue() == ROLE_PENDING) == pending) {
                array.add(obj("user_id", user.id, "username", user.username, "unique_username", user.uniqueUsername,
                        "avatar_url", "", "avatar_large_url", "", "slot_level", user.slotLevel,
                        "slot_winnings", user.winningsDaily, "rank", rank++));
            }
        }
        return array;
    }

    private void setRole(User user, Group group, int role) {
        if (role == 0) {
            group.roles.remove(user.id);
            if (user.groupId == group.id) {
                user.groupId = 0;
                user.groupRole = 0;
            }
        } else {
            group.roles.put(user.id, role);
            user.groupId = group.id;
            user.groupRole = role;
        }
    }

    private void deleteGroup(Group group) {
        for (int id : new ArrayList<>(group.roles.keySet())) {
            User user = server.users.get(id);
            if (user != null) {
                setRole(user, group, 0);
                if (user.id != group.ownerId) {
                    server.notice(user, GameServer.NOTICE_GROUP, "The group " + group.name + " was closed", null);
                }
            }
        }
        groups.remove(group.id);
    }

    private JsonArray groupList(List<Group> list, Request r) {
        int offset = r.num("offset", 0);
        int limit = r.num("limit", 50);
        JsonArray array = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            array.add(simpleGroup(list.get(i)));
        }
        return array;
    }

    private void registerGroups() {
        server.route("group/create", r -> {
            User user = r.user;
            String name = r.str("name");
            if (name == null || name.trim().isEmpty() || name.length() > 24) {
                throw new Fail("Please choose a group name of 1 to 24 letters");
            }
            if (user.groupId != 0) {
                throw new Fail("Leave your group first");
            }
            for (Group other : groups.values()) {
                if (other.name.equalsIgnoreCase(name.trim())) {
                    throw new Fail("That group name is taken");
                }
            }
            server.pay(user, 0, -GameServer.GROUP_CREATE_COST);
            Group group = new Group();
            group.id = nextGroupId++;
            group.ownerId = user.id;
            group.name = name.trim();
            group.description = r.str("description") != null ? r.str("description") : "";
            group.autoAccept = r.bool("auto_accept_join");
            groups.put(group.id, group);
            setRole(user, group, ROLE_OWNER);
            return withBank(user, obj("user_group_info", server.groupInfo(user)));
        });
        server.route("group/get", r -> {
            Group group = group(r.num("group_id", 0));
            return obj("group", groupJson(group), "members", groupUsers(group, false), "happy_period", null);
        });
        server.route("group/delete", r -> {
            deleteGroup(owned(r));
            return obj("user_group_info", server.groupInfo(r.user));
        });
        server.route("group/leave", r -> {
            Group group = group(r.num("group_id", 0));
            if (group.ownerId == r.user.id) {
                deleteGroup(group);
            } else {
                setRole(r.user, group, 0);
            }
            return obj("user_group_info", server.groupInfo(r.user));
        });
        server.route("group/get_members", r -> groupUsers(group(r.num("group_id", 0)), false));
        server.route("group/get_join_requests", r -> groupUsers(owned(r), true));
        server.route("group/drop_member", r -> {
            Group group = owned(r);
            User member = server.user(r.num("member_id", 0));
            if (member.id == group.ownerId) {
                throw new Fail("The owner can't be dropped");
            }
            setRole(member, group, 0);
            server.notice(member, GameServer.NOTICE_GROUP, "You were removed from " + group.name, r.user);
            return new JsonObject();
        });
        server.route("group/request_join", r -> {
            Group group = group(r.num("group_id", 0));
            if (r.user.groupId != 0 && r.user.groupId != group.id) {
                throw new Fail("Leave your group first");
            }
            if (members(group) >= GROUP_LIMIT) {
                throw new Fail("This group is full");
            }
            setRole(r.user, group, group.autoAccept ? ROLE_MEMBER : ROLE_PENDING);
            User owner = server.users.get(group.ownerId);
            if (owner != null) {
                server.notice(owner, GameServer.NOTICE_GROUP, r.user.username
                        + (group.autoAccept ? " joined " : " asks to join ") + group.name, r.user);
            }
            return obj("user_group_info", server.groupInfo(r.user));
        });
        server.route("group/cancel_request_join", r -> {
            Group group = group(r.num("group_id", 0));
            if (r.user.groupId == group.id && r.user.groupRole == ROLE_PENDING) {
                setRole(r.user, group, 0);
            }
            return obj("user_group_info", server.groupInfo(r.user));
        });
        server.route("group/accept_join", r -> {
            Group group = owned(r);
            User member = server.user(r.num("member_id", 0));
            if (group.roles.get(member.id) == null || group.roles.get(member.id) != ROLE_PENDING) {
                throw new Fail("No such join request");
            }
            setRole(member, group, ROLE_MEMBER);
            server.notice(member, GameServer.NOTICE_GROUP, "Welcome to " + group.name + "!", r.user);
            return new JsonObject();
        });
        server.route("group/reject_join", r -> {
            Group group = owned(r);
            User member = server.user(r.num("member_id", 0));
            if (group.roles.containsKey(member.id) && group.roles.get(member.id) == ROLE_PENDING) {
                setRole(member, group, 0);
            }
            return new JsonObject();
        });
        server.route("group/set_description", r -> {
            Group group = owned(r);
            group.description = r.str("description");
            return groupJson(group);
        });
        server.route("group/set_auto_accept_join", r -> {
            Group group = owned(r);
            group.autoAccept = r.bool("auto_accept_join");
            return groupJson(group);
        });
        server.route("group/set_description_and_auto_accept_join", r -> {
            Group group = owned(r);
            group.description = r.str("description");
            group.autoAccept = r.bool("auto_accept_join");
            return groupJson(group);
        });
        server.route("group/search", r -> {
            String query = String.valueOf(r.str("name")).toLowerCase(Locale.ENGLISH);
            List<Group> list = new ArrayList<>();
            for (Group group : groups.values()) {
                if (group.name.toLowerCase(Locale.ENGLISH).contains(query)) {
                    list.add(group);
                }
            }
            return groupList(list, r);
        });
        server.route("group/suggested", r -> {
            List<Group> list = new ArrayList<>(groups.values());
            list.removeIf(g -> g.id == r.user.groupId || members(g) >= GROUP_LIMIT);
            return groupList(list, r);
        });
        server.route("group/get_leaderboard", r -> {
            List<Group> list = new ArrayList<>(groups.values());
            list.sort(Comparator.comparingLong((Group g) -> -g.winnings));
            return groupList(list, r);
        });
    }

    /** A member's slot winnings count for the group. */
    void groupWinnings(User user, long amount) {
        Group group = groups.get(user.groupId);
        if (group != null && member(user)) {
            group.winnings += amount;
        }
    }

    /** Drops a deleted user from relationships and groups. */
    void forget(User user) {
        following.remove(user.id);
        for (Set<Integer> set : following.values()) {
            set.remove(user.id);
        }
        Group group = groups.get(user.groupId);
        if (group != null) {
            if (group.ownerId == user.id) {
                deleteGroup(group);
            } else {
                setRole(user, group, 0);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Gifts, leaderboards, the reward inbox and achievements

    /** Puts a reward in the user's inbox. */
    void reward(User user, String title, String description, long balance, long points, int type) {
        rewardInbox.computeIfAbsent(user.id, k -> new ArrayList<>()).add(obj("id", nextRewardId++, "title", title,
                "description", description, "award_date", now(), "balance", balance, "points", points,
                "data", new JsonObject(), "collected", false, "reward_type", type));
    }

    private JsonObject sendGift(User from, int itemId, User to, boolean withComment) throws Fail {
        JsonObject item = server.tree.items.get(itemId);
        if (item == null || !item.get("active").getAsBoolean()) {
            throw new Fail("No such item");
        }
        server.pay(from, -item.get("cost").getAsLong(), -item.get("points_cost").getAsLong());
        server.pay(to, item.get("balance_gift").getAsLong(), 0);
        to.gift = obj("id", itemId, "user_id", from.id, "expire_date", now() + 86400);
        from.giftsSent++;
        server.notice(to, GameServer.NOTICE_GIFT, from.username + " sent you " + item.get("name").getAsString(), from);
        if (from.room != null && from.room == to.room) {
            server.slots.action(from.room, Slots.ACTION_ITEM_SENT, obj("recipient_id", to.id, "gift", to.gift));
        }
        JsonObject comment = withComment ? comment(from, to, "Here is a " + item.get("name").getAsString() + " for you!", itemId) : null;
        List<Achievement> changed = new ArrayList<>();
        server.slots.progress(from, Slots.GENEROUS_ACHIEVEMENT, from.giftsSent, changed);
        return withBank(from, merge(obj("gift", to.gift, "comment", comment), server.achievements(changed)));
    }

    private JsonObject leaderboardUser(User user, int rank, long value) {
        return obj("user_id", user.id, "username", user.username, "rank", rank, "value", value);
    }

    private static final String[] BOARD_TITLES = {"", "Today's Top Winners", "Richest Players", "Top VIPs"};

    /** The players of a scope (1 friends, 2 everyone, 3 the group), best first by the board's value. */
    private List<User> board(User user, int scope, ToLongFunction<User> value) {
        List<User> list = new ArrayList<>();
        if (scope == 1) {
            list.addAll(friends(user));
            list.add(user);
        } else if (scope == 3) {
            Group group = groups.get(user.groupId);
            for (int id : group != null ? group.roles.keySet() : Set.of(user.id)) {
                list.add(server.users.get(id));
            }
        } else {
            list.addAll(server.users.values());
        }
        list.sort(Comparator.comparingLong((User u) -> -value.applyAsLong(u)));
        return list;
    }

    private ToLongFunction<User> boardValue(int type) {
        if (type > TOURNAMENT_BOARD) {
            return u -> tournamentWins.getOrDefault(u.id, 0L);
        } else if (type > MACHINE_BOARD) {
            return u -> machineWinnings.getOrDefault(type - MACHINE_BOARD, Map.of()).getOrDefault(u.id, 0L);
        }
        return type == 2 ? u -> u.balance : type == 3 ? u -> u.experience : u -> u.winningsDaily;
    }

    /** The boards there are: the three of BOARD_TITLES, one a machine, and the tournament's. */
    private List<Integer> boardTypes() {
        List<Integer> types = new ArrayList<>(List.of(1, 2, 3));
        for (int machineId : server.tree.slotRuleSets.keySet()) {
            types.add(MACHINE_BOARD + machineId);
        }
        types.add(TOURNAMENT_BOARD + tournament.get("id").getAsInt());
        return types;
    }

    private String boardTitle(int type) {
        if (type > TOURNAMENT_BOARD) {
            return tournament.get("title").getAsString();
        } else if (type > MACHINE_BOARD) {
            return server.tree.slotRuleSets.get(type - MACHINE_BOARD).get("title").getAsString() + " Top Winners";
        }
        return BOARD_TITLES[type];
    }

    private static List<Integer> boardRewards(int type) {
        return type > MACHINE_BOARD ? List.of(50000, 25000, 10000) : List.of(10000, 5000, 2500);
    }

    private JsonObject leaderboard(User user, int scope, int type, boolean preview) {
        ToLongFunction<User> value = boardValue(type);
        List<User> list = board(user, scope, value);
        if (type > MACHINE_BOARD) {
            // a machine's or a tournament's board ranks only those who have won there
            list.removeIf(u -> value.applyAsLong(u) <= 0);
        }
        JsonArray users = new JsonArray();
        Integer userRank = null;
        for (int i = 0; i < list.size(); i++) {
            if (i < (preview ? 3 : 50)) {
                users.add(leaderboardUser(list.get(i), i + 1, value.applyAsLong(list.get(i))));
            }
            if (list.get(i) == user) {
                userRank = i + 1;
            }
        }
        Integer machineId = type > TOURNAMENT_BOARD ? (Integer) tournament.get("slot_machine_id").getAsInt()
                : type > MACHINE_BOARD ? (Integer) (type - MACHINE_BOARD) : null;
        JsonObject board = obj("leaderboard_users", users, "leaderboard_rewards", boardRewards(type),
                "rewards_message", type > TOURNAMENT_BOARD ? "The biggest single wins take the prizes when the tournament ends."
                        : "The top three win chips at the end of the day.", "user_rank", userRank, "slot_machine_id", machineId);
        if (preview) {
            return merge(board, obj("leaderboard_type", type, "title", boardTitle(type),
                    "leaderboard_category", type > TOURNAMENT_BOARD ? null : type > MACHINE_BOARD ? "WEEKLY" : "SLOTS"));
        }
        // a player past the listed ones gets the players ranked around them
        JsonArray neighbors = null;
        if (userRank != null && userRank > 50) {
            neighbors = new JsonArray();
            for (int i = userRank - 3; i < Math.min(list.size(), userRank + 2); i++) {
                if (list.get(i) != user) {
                    neighbors.add(leaderboardUser(list.get(i), i + 1, value.applyAsLong(list.get(i))));
                }
            }
        }
        return merge(board, obj("user_value", value.applyAsLong(user), "user_neighbors", neighbors));
    }

    /** A slot win counts for the machine's board and, on the tournament's machine while it runs, for the tournament. */
    void slotWin(User user, int machineId, long amount) {
        machineWinnings.computeIfAbsent(machineId, k -> new HashMap<>()).merge(user.id, amount, Long::sum);
        if (tournamentRuns(machineId)) {
            tournamentWins.merge(user.id, amount, Math::max);
        }
    }

    private boolean tournamentRuns(int machineId) {
        return machineId == tournament.get("slot_machine_id").getAsInt() && now() < tournament.get("end_date").getAsInt();
    }

    /** The running tournaments (SlotTournament). */
    JsonArray tournaments() {
        return json(tournamentRuns(tournament.get("slot_machine_id").getAsInt()) ? List.of(tournament) : List.of()).getAsJsonArray();
    }

    /** UserLeaderboardInfo: the user's place on a board, with the players around them. */
    private JsonObject boardInfo(User user, int type, long endDate) {
        ToLongFunction<User> value = boardValue(type);
        List<User> list = board(user, 2, value);
        list.removeIf(u -> value.applyAsLong(u) <= 0);
        int rank = list.indexOf(user) + 1;
        JsonArray neighbors = new JsonArray();
        for (int i = Math.max(0, rank - 5); i < Math.min(list.size(), rank + 4); i++) {
            if (list.get(i) != user) {
                neighbors.add(leaderboardUser(list.get(i), i + 1, value.applyAsLong(list.get(i))));
            }
        }
        return obj("rank", rank, "value", value.applyAsLong(user), "type", type, "end_date", endDate,
                "name", boardTitle(type), "neighbors", neighbors.size() > 0 ? neighbors : null, "rewards", boardRewards(type));
    }

    /** What a slot room's answers carry: the machine's board and the machine's running tournament. */
    JsonObject machineBoards(User user, int machineId) {
        JsonObject boards = obj("leaderboard_info", List.of(boardInfo(user, MACHINE_BOARD + machineId, (now() / 604800 + 1) * 604800L)));
        if (tournamentRuns(machineId)) {
            boards.add("tournament_info", boardInfo(user, TOURNAMENT_BOARD + tournament.get("id").getAsInt(),
                    tournament.get("end_date").getAsLong()));
        }
        return boards;
    }

    private void registerRewards() {
        server.route("gift/send_gift", r -> sendGift(r.user, r.num("item_id", 0), server.user(r.num("to_user_id", 0)),
                r.bool("include_comment")));
        server.route("gift/send_gifts", r -> {
            JsonObject last = null;
            for (String id : r.list("to_user_id[]")) {
                last = sendGift(r.user, r.num("item_id", 0), server.user(Integer.parseInt(id)), false);
            }
            if (last == null) {
                throw new Fail("Pick someone to send the gift to");
            }
            return last;
        });
        server.route("leaderboard/get_leaderboard_previews", r -> {
            JsonArray previews = new JsonArray();
            for (int type : boardTypes()) {
                previews.add(leaderboard(r.user, r.num("scope_type", 2), type, true));
            }
            return obj("leaderboard_previews", previews);
        });
        server.route("leaderboard/get_leaderboard", r -> {
            int type = r.num("leaderboard_type", 1);
            if (!boardTypes().contains(type)) {
                throw new Fail("No such leaderboard");
            }
            return leaderboard(r.user, r.num("scope_type", 2), type, false);
        });
        server.route("reward_inbox/get_reward_inbox", r -> {
            List<JsonObject> list = new ArrayList<>(rewardInbox.getOrDefault(r.user.id, List.of()));
            list.sort(Comparator.comparing((JsonObject o) -> o.get("collected").getAsBoolean())
                    .thenComparing(o -> -o.get("id").getAsInt()));
            int offset = r.num("offset", 0);
            JsonArray array = new JsonArray();
            for (int i = offset; i < Math.min(list.size(), offset + r.num("limit", 50)); i++) {
                array.add(list.get(i));
            }
            return array;
        });
        server.route("reward_inbox/collect_reward", r -> {
            int id = r.num("reward_id", 0);
            for (JsonObject reward : rewardInbox.getOrDefault(r.user.id, List.of())) {
                if (reward.get("id").getAsInt() == id) {
                    if (reward.get("collected").getAsBoolean()) {
                        throw new Fail("Already collected");
                    }
                    reward.addProperty("collected", true);
                    server.pay(r.user, reward.get("balance").getAsLong(), reward.get("points").getAsLong());
                    return withBank(r.user, new JsonObject());
                }
            }
            throw new Fail("No such reward");
        });
        server.route("achievement/collect_reward", r -> {
            int id = r.num("achievement_id", 0);
            Achievement achievement = r.user.achievements.get(id);
            JsonObject set = server.tree.achievementSets.get(id);
            if (achievement == null || set == null || set.get("type").getAsInt() != 2
                    || achievement.level <= achievement.collectedLevel) {
                throw new Fail("Nothing to collect");
            }
            long amount = 0;
            for (int level = achievement.collectedLevel + 1; level <= achievement.level; level++) {
                amount += GameServer.TechTree.levelValue(set, "level_rewards", level);
            }
            achievement.collectedLevel = achievement.level;
            achievement.lastUpdated = now();
            server.pay(r.user, amount, 0);
            return withBank(r.user, server.achievements(List.of(achievement)));
        });
    }
}

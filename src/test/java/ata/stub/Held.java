/*
 * Gives job tests read and write access, by username, to a GameServer's users, social data and
 * slot state. Each call finds the user through userByName and fails the test with an
 * AssertionError when none matches. Reads of balance, points, push token and slot state, and the
 * slot setters, hold the server object's lock. The server's request handler is synchronized on
 * that same object, so these see or change state only between requests.
 */
package ata.stub;

/**
 * What the game server stand-in now holds, for the job tests to check and, where a test needs a
 * player or a spin in a given state, to set: a user by name and the parts of their state the jobs
 * change.
 */
public final class Held {

    private final GameServer server;

    public Held(GameServer server) {
        this.server = server;
    }

    /**
     * userByName matches the display name or the unique username, ignoring case, and returns the
     * first match in the order users were created.
     */
    private GameServer.User user(String username) {
        GameServer.User user = server.userByName(username);
        if (user == null) {
            throw new AssertionError("No user " + username + " on the server");
        }
        return user;
    }

    public int id(String username) {
        return user(username).id;
    }

    public long balance(String username) {
        // Holds the lock the server's handler holds, so the balance is read between requests and
        // never halfway through one.
        synchronized (server) {
            return user(username).balance;
        }
    }

    public long points(String username) {
        synchronized (server) {
            return user(username).points;
        }
    }

    /** The push token the app registered for the user, null before it registers one. */
    public String pushToken(String username) {
        synchronized (server) {
            return user(username).pushToken;
        }
    }

    /** What another player does through the stand-in: asks to be friends. */
    public void follow(String from, String to) throws Exception {
        server.social.follow(user(from), user(to));
    }

    /** What another player does through the stand-in: sends chips to a friend. */
    public void sendChips(String from, String to) throws Exception {
        server.social.sendChips(user(from), user(to));
    }

    public boolean follows(String from, String to) {
        return server.social.follows(user(from), user(to));
    }

    /** Whether chips from one player wait for the other to collect. */
    public boolean chipsWaiting(String from, String to) {
        // chipGifts is keyed by recipient id and then by sender id. A recipient with no entry
        // falls back to an empty map, which gives false.
        return server.social.chipGifts.getOrDefault(user(to).id, java.util.Map.of()).containsKey(user(from).id);
    }

    /** What another player does through the stand-in: sends a private message. */
    public void message(String from, String to, String text) throws Exception {
        server.social.sendMessage(user(from), user(to), text);
    }

    /** The private messages between two players, oldest first, as "from: text". */
    public java.util.List<String> messages(String one, String other) {
        java.util.List<String> list = new java.util.ArrayList<>();
        // Keeps the order the messages were sent, in both directions. The sender's name is looked
        // up when this runs, so it shows the name the user has now.
        for (Social.Message message : server.social.messages) {
            if ((message.from == user(one).id && message.to == user(other).id)
                    || (message.from == user(other).id && message.to == user(one).id)) {
                list.add(server.users.get(message.from).username + ": " + message.text);
            }
        }
        return list;
    }

    /** The casino chat (group 0) or a group's chat, oldest first, as "from: text". */
    public java.util.List<String> chat(int groupId) {
        java.util.List<String> list = new java.util.ArrayList<>();
        // Group 0 reads casinoChat; any other id reads that group's list in groupChat.
        for (com.google.gson.JsonObject chat : groupId == 0 ? server.social.casinoChat : server.social.groupChat.get(groupId)) {
            list.add(chat.get("username").getAsString() + ": " + chat.get("message").getAsString());
        }
        return list;
    }

    public int groupId(String username) {
        return user(username).groupId;
    }

    /** A small picture, as a user might pick for an avatar. */
    public static byte[] picture() {
        // Made anew by MediaServer.png on each call.
        return MediaServer.png(40, 40, 0x33aa33, true);
    }

    /** The upload that is the user's avatar now, or null while a bundled one is. */
    public byte[] uploadedAvatar(String username) {
        GameServer.User user = user(username);
        // Only avatar type 3 maps to an upload, which is fetched from MediaServer by the avatar
        // id.
        return user.avatarType == 3 ? MediaServer.upload(user.avatarId) : null;
    }

    /** Reports and moderator actions, as "reporter: what". */
    public java.util.List<String> reports() {
        // Returns the server's own list rather than a copy, so a caller keeping it sees reports
        // added later.
        return server.social.reports;
    }

    public String status(String username) {
        return user(username).statusMessage;
    }

    public void setBalance(String username, long balance) {
        user(username).balance = balance;
    }

    public int spins(String username) {
        return user(username).spins;
    }

    /** All the player has won, in chips. */
    public long winnings(String username) {
        return user(username).totalWinnings;
    }

    public void setExperience(String username, long experience) {
        user(username).experience = experience;
    }

    /** The machine whose room the player is in, or 0. */
    public int machine(String username) {
        Slots.Room room = user(username).room;
        return room == null ? 0 : room.machineId;
    }

    /** Takes the player out of their room, as when the server drops a seat. */
    public void leaveRoom(String username) {
        server.slots.leave(user(username));
    }

    /** Posts a notice that each login shows first; type 0 lets the player go on. */
    public void postStartupNotice(String text, int type) {
        // Replaces any earlier notice; every later login packet carries it as startup_notice.
        server.startupNotice = GameServer.obj("text", text, "type", type);
    }

    public boolean unlocked(String username, int machineId) throws GameServer.Fail {
        return server.slots.unlocked(user(username), server.slots.rule(machineId));
    }

    /** Makes the next spin land these tiles, reel by reel from the top row. */
    public void landNextSpin(int[]... reels) {
        synchronized (server) {
            // Kept as nextSpin until the server's next spin uses it; setting it under the lock
            // keeps a request already running from seeing half a change.
            server.slots.nextSpin = reels;
        }
    }

    /** Makes the next spin land reels without the bonus tile (5), so no bonus game opens. */
    public void landNextSpinWithoutBonus() {
        // Five reels of three tiles; the first reel lands 0, 1, 2 from the top row down.
        landNextSpin(new int[] {0, 1, 2}, new int[] {0, 2, 1}, new int[] {0, 1, 2}, new int[] {2, 1, 0}, new int[] {1, 2, 0});
    }

    /** Sets how far the player's spins on the machine have come toward a Pandora mode. */
    public void setPandoraProgress(String username, int machineId, long progress) {
        synchronized (server) {
            // Progress is keyed by "<user id>/<machine id>", for example "1001/3"; pandoraProgress
            // reads the same key and gives 0 when it is unset.
            server.slots.pandoraProgress.put(user(username).id + "/" + machineId, progress);
        }
    }

    public long pandoraProgress(String username, int machineId) {
        synchronized (server) {
            return server.slots.pandoraProgress.getOrDefault(user(username).id + "/" + machineId, 0L);
        }
    }

    /** The choice of the player's bonus game that offers a replay, or 0. */
    public int replayChoice(String username) {
        synchronized (server) {
            Slots.Bonus bonus = server.slots.bonuses.get(user(username).id);
            // The player must already have a bonus in slots.bonuses. Among the choices under "1"
            // in its data, this returns the key, as a number, of the first choice whose "specials"
            // array is not empty.
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> choice
                    : bonus.data.getAsJsonObject("choices").getAsJsonObject("1").entrySet()) {
                if (choice.getValue().getAsJsonObject().getAsJsonArray("specials").size() > 0) {
                    return Integer.parseInt(choice.getKey());
                }
            }
            return 0;
        }
    }

    /** Whether the player has a bonus game awarded and not yet paid. */
    public boolean bonusPending(String username) {
        synchronized (server) {
            Slots.Bonus bonus = server.slots.bonuses.get(user(username).id);
            // Awarded means the player has an entry in bonuses; paid means a pick has been
            // recorded on it.
            return bonus != null && bonus.picked == null;
        }
    }
}

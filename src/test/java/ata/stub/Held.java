package ata.stub;

/**
 * What the game server stand-in now holds, for the job tests to check: a user by name and the
 * parts of their state the social jobs change.
 */
public final class Held {

    private final GameServer server;

    public Held(GameServer server) {
        this.server = server;
    }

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
        return user(username).balance;
    }

    public long points(String username) {
        return user(username).points;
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
        return server.social.chipGifts.getOrDefault(user(to).id, java.util.Map.of()).containsKey(user(from).id);
    }

    public String facebookToken(String username) {
        return user(username).facebookToken;
    }

    /** What another player does through the stand-in: sends a private message. */
    public void message(String from, String to, String text) throws Exception {
        server.social.sendMessage(user(from), user(to), text);
    }

    /** The private messages between two players, oldest first, as "from: text". */
    public java.util.List<String> messages(String one, String other) {
        java.util.List<String> list = new java.util.ArrayList<>();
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
        return MediaServer.png(40, 40, 0x33aa33, true);
    }

    /** The upload that is the user's avatar now, or null while a bundled one is. */
    public byte[] uploadedAvatar(String username) {
        GameServer.User user = user(username);
        return user.avatarType == 3 ? MediaServer.upload(user.avatarId) : null;
    }

    /** Reports and moderator actions, as "reporter: what". */
    public java.util.List<String> reports() {
        return server.social.reports;
    }

    public String status(String username) {
        return user(username).statusMessage;
    }
}

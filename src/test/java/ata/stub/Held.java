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

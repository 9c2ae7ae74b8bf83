package ata.stub;

/**
 * What the game server stand-in holds of a player's slots, for the job tests to check and, where
 * a test needs a player in a given state, to set.
 */
public final class SlotsHeld {

    private final GameServer server;

    public SlotsHeld(GameServer server) {
        this.server = server;
    }

    private GameServer.User user(String username) {
        GameServer.User user = server.userByName(username);
        if (user == null) {
            throw new AssertionError("No user " + username + " on the server");
        }
        return user;
    }

    public long balance(String username) {
        return user(username).balance;
    }

    public void setBalance(String username, long balance) {
        user(username).balance = balance;
    }

    public long points(String username) {
        return user(username).points;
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
        server.startupNotice = GameServer.obj("text", text, "type", type);
    }

    public boolean unlocked(String username, int machineId) throws GameServer.Fail {
        return server.slots.unlocked(user(username), server.slots.rule(machineId));
    }
}

package ata.stub;

/**
 * What the game server stand-in holds of a player's bonus games and balance, for the bonus job
 * tests to check and, where a test needs a given outcome, to set.
 */
public final class BonusHeld {

    private final GameServer server;

    public BonusHeld(GameServer server) {
        this.server = server;
    }

    /** Makes the next spin land these tiles, reel by reel from the top row. */
    public void landNextSpin(int[]... reels) {
        synchronized (server) {
            server.slots.nextSpin = reels;
        }
    }

    /** Sets how far the player's spins on the machine have come toward a Pandora mode. */
    public void setPandoraProgress(String username, int machineId, long progress) {
        synchronized (server) {
            server.slots.pandoraProgress.put(server.userByName(username).id + "/" + machineId, progress);
        }
    }

    public long pandoraProgress(String username, int machineId) {
        synchronized (server) {
            return server.slots.pandoraProgress.getOrDefault(server.userByName(username).id + "/" + machineId, 0L);
        }
    }

    public long balance(String username) {
        synchronized (server) {
            return server.userByName(username).balance;
        }
    }

    public long points(String username) {
        synchronized (server) {
            return server.userByName(username).points;
        }
    }

    /** The choice of the player's bonus game that offers a replay, or 0. */
    public int replayChoice(String username) {
        synchronized (server) {
            Slots.Bonus bonus = server.slots.bonuses.get(server.userByName(username).id);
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
            Slots.Bonus bonus = server.slots.bonuses.get(server.userByName(username).id);
            return bonus != null && bonus.picked == null;
        }
    }
}

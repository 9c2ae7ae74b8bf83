/*
 * Plain Gson target for one message that converts its time in seconds to milliseconds on request.
 */
package ata.helpfish.remote.model;

/**
 * A message as the ticket API sends it; type 1 is the user's, 2 an agent's, 3 the system's.
 */
public class RemoteMessage {

    public long id;

    public long ticketId;

    public int type;

    public String content;

    /**
     * Seconds.
     */
    public long timestamp;

    /**
     * @return the timestamp in milliseconds, as stored locally.
     */
    public long getTimestamp() {
        // For example 1500 seconds becomes 1500000 ms.
        return timestamp * 1000;
    }
}

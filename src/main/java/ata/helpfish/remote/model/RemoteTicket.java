/*
 * Plain Gson target for one ticket and its messages.
 */
package ata.helpfish.remote.model;

import java.util.List;

/**
 * A ticket as the ticket API sends it, with all its messages.
 */
public class RemoteTicket {

    public long id;

    public int status;

    /**
     * Seconds.
     */
    public long lastRead;

    /**
     * Null when the JSON has no messages field, because Gson leaves absent fields unset.
     */
    public List<RemoteMessage> messages;

    /**
     * @return the last read time in milliseconds, as stored locally.
     */
    public long getLastReadTimestamp() {
        return lastRead * 1000;
    }
}

/*
 * Plain Gson target for the changed tickets and the server's reply time.
 */
package ata.helpfish.remote.model;

import java.util.List;

/**
 * Answer to a tickets query: the tickets changed since the time asked and the server time of the
 * answer.
 */
public class TicketsResultCO {

    public List<RemoteTicket> results;

    /**
     * Seconds.
     */
    public long timestamp;

    /**
     * @return the server time in milliseconds, as stored for the next sync.
     */
    public long getTimestamp() {
        // For example 90 seconds becomes 90000 ms.
        return timestamp * 1000;
    }
}

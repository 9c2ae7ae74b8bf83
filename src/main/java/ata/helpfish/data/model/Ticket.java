package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a ticket in the system.
 */
public class Ticket implements Parcelable {

    /**
     * Status of a ticket with response required by the agent.
     */
    private static final int STATUS_PENDING_AGENT = 2;

    /**
     * Status of a ticket with response required by the end user.
     */
    private static final int STATUS_PENDING_USER = 3;

    /**
     * Status of a ticket resolved by the agent, that we are waiting to close.
     */
    private static final int STATUS_RESOLVED_BY_AGENT = 1;

    /**
     * Status of a ticket closed by the system, this is, ticket that were pending either for agent
     * or user, but didn't receive a response.
     */
    private static final int STATUS_CLOSED_UNRESOLVED = 5;

    /**
     * Status of a ticket closed as resolved.
     */
    private static final int STATUS_CLOSED_RESOLVED = 4;

    /**
     * Ticket id.
     */
    public final long id;

    /**
     * Status.
     */
    public final int status;

    /**
     * Last time the user read the messages of the ticket.
     */
    public final long lastReadTimestamp;

    /**
     * Number of unread messages
     */
    public final int unreadMessages;

    /**
     * Last message in the ticket. Might be null if there is no messages for the ticket.
     */
    public final Message lastMessage;

    /**
     * lastMessage may be null. The other values are stored as given, with no range checks.
     */
    public Ticket(
            long id,
            int status,
            long lastReadTimestamp,
            int unreadMessages,
            Message lastMessage) {

        this.id = id;
        this.status = status;
        this.lastReadTimestamp = lastReadTimestamp;
        this.unreadMessages = unreadMessages;
        this.lastMessage = lastMessage;
    }

    /**
     * Whether this ticket should be considered in polling.
     *
     * @return True if should continue polling, false otherwise.
     */
    public boolean isActive() {
        // Only the two pending statuses (2 and 3) keep polling. Resolved-by-agent (1) and both
        // closed statuses (4, 5) do not.
        return status == STATUS_PENDING_AGENT || status == STATUS_PENDING_USER;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later field.
     */
    private Ticket(Parcel parcel) {

        id = parcel.readLong();
        status = parcel.readInt();
        lastReadTimestamp = parcel.readLong();
        unreadMessages = parcel.readInt();
        // Message's class loader is needed to unmarshal the nested Parcelable. A null written by
        // writeParcelable reads back as null.
        lastMessage = parcel.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "RemoteTicket{" +
                "id=" + id +
                ", status=" + status +
                ", lastReadTimestamp=" + lastReadTimestamp +
                ", unreadMessages=" + unreadMessages +
                ", lastMessage='" + lastMessage + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeLong(id);
        parcel.writeInt(status);
        parcel.writeLong(lastReadTimestamp);
        parcel.writeInt(unreadMessages);
        parcel.writeParcelable(lastMessage, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {

        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}

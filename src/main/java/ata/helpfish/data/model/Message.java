/*
 * Holds one immutable ticket message and lets it cross activity or process boundaries as a
 * Parcelable. Status and type are stored as plain ints and exposed through the is-methods, so
 * callers never compare against the private constants. The parcel constructor and writeToParcel
 * must keep the same field order, and Android uses CREATOR to rebuild an instance from a parcel.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a message of a ticket.
 */
public class Message implements Parcelable {

    /**
     * Status codes kept in status; any other value makes isSending, isSent and isFailed all false.
     */
    private static final int STATUS_SENDING = 0;

    private static final int STATUS_SENT = 1;

    private static final int STATUS_FAILED = 2;

    /**
     * Type codes use the same numbers as RemoteMessage.type: 1 user, 2 agent, 3 system; any other
     * value makes all three type checks false.
     */
    private static final int TYPE_USER = 1;

    private static final int TYPE_AGENT = 2;

    private static final int TYPE_SYSTEM = 3;

    /**
     * Local id.
     */
    public final long id;

    /**
     * Id on the server, 0 until the server has it.
     */
    public final long backendId;

    public final long ticketId;

    /**
     * Milliseconds.
     */
    public final long timestamp;

    /**
     * Sending, sent or failed.
     */
    public final int status;

    /**
     * User, agent or system.
     */
    public final int type;

    public final String content;

    public Message(
            long id,
            long backendId,
            long ticketId,
            long timestamp,
            int status,
            int type,
            String content) {

        this.id = id;
        this.backendId = backendId;
        this.ticketId = ticketId;
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
        this.content = content;
    }

    public boolean isUserMessage() {
        return type == TYPE_USER;
    }

    public boolean isAgentMessage() {
        return type == TYPE_AGENT;
    }

    public boolean isSystemMessage() {
        return type == TYPE_SYSTEM;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    public boolean isSent() {
        return status == STATUS_SENT;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Message(Parcel parcel) {

        // A new field must be added here and in writeToParcel at the same position, or every later
        // field is read from the wrong bytes.
        id = parcel.readLong();
        backendId = parcel.readLong();
        ticketId = parcel.readLong();
        timestamp = parcel.readLong();
        status = parcel.readInt();
        type = parcel.readInt();
        // readString gives back null when null was written, so content may be null after a round
        // trip.
        content = parcel.readString();
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", ticketId=" + ticketId +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", type=" + type +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeLong(id);
        parcel.writeLong(backendId);
        parcel.writeLong(ticketId);
        parcel.writeLong(timestamp);
        parcel.writeInt(status);
        parcel.writeInt(type);
        parcel.writeString(content);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}

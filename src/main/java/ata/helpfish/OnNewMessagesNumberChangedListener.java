/*
 * Callback through which Helpfish reports the total unread count to its registered listeners.
 */
package ata.helpfish;

/**
 * Told the total number of unread messages, on the main thread, whenever a sync or a read changes
 * it.
 */
public interface OnNewMessagesNumberChangedListener {

    void onNewMessagesNumberChanged(int newMessagesNumber);
}

/*
 * Receives polled chat updates, with one method for single chats and one for group chats.
 */
package ata.crayfish.casino.listeners;

import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;

public interface ChatListener {
    void onChatUpdated(PacketPollChat update);

    void onGroupChatUpdated(PacketPollGroupChat update);
}

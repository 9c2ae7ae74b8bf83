/*
 * Callback that receives a list of private messages on each update.
 */
package ata.crayfish.listeners;

import ata.crayfish.models.private_message.PrivateMessage;

import java.util.List;

public interface PrivateMessageListener {
    public void onPrivateMessageUpdate(List<PrivateMessage> message);
}

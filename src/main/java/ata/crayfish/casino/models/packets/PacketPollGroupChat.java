/*
 * Holds the group chat messages returned by one group chat poll.
 */
package ata.crayfish.casino.models.packets;

import ata.core.meta.Model;
import ata.crayfish.casino.models.ActivityChat;

import com.google.common.collect.ImmutableList;

public class PacketPollGroupChat extends Model {
	public ImmutableList<ActivityChat> groupChat;
}

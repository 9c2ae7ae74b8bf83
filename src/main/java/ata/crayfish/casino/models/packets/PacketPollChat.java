/*
 * Groups the messages from one chat poll into three lists: casino chat, news chat and local
 * activity chat.
 */
package ata.crayfish.casino.models.packets;

import ata.core.meta.Model;
import ata.crayfish.casino.models.ActivityChat;

import com.google.common.collect.ImmutableList;

public class PacketPollChat extends Model{
	public ImmutableList<ActivityChat> casinoChat;
	public ImmutableList<ActivityChat> newsChat;
	public ImmutableList<ActivityChat> activityLocalChat;
}

/*
 * Wraps the Graph friends response, whose "data" array parses into FacebookFriend models.
 */
package ata.crayfish.casino.models.packets;

import ata.core.meta.Model;
import ata.crayfish.casino.models.FacebookFriend;

import com.google.common.collect.ImmutableList;

public class FacebookFriendsPacket extends Model {

    public ImmutableList<FacebookFriend> data;

}

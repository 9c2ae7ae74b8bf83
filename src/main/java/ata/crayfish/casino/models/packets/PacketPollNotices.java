/*
 * Bundles one notice poll's result: persistent and transient notices, and counts for followers,
 * unread conversations, chip gifts, free chips, group join requests and reward inbox items. It
 * also carries the last notice id and an optional happy period.
 */
package ata.crayfish.casino.models.packets;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import com.google.common.collect.ImmutableList;

public class PacketPollNotices extends Model {
	public ImmutableList<Notice> notices;
	public ImmutableList<TransientNotice> transientNotices;
	
	public @JsonModel.Optional Integer rewardInboxCount;
	public Integer followersCount;
	public Integer unreadConversationCount;
	public Integer chipGiftCount;
    public @JsonModel.Optional Integer freeChipsCount;
    public @JsonModel.Optional Integer groupJoinRequests;
	
	/**
	 * A primitive despite being optional, so an absent value reads as 0 instead of null.
	 */
	public @JsonModel.Optional int lastNoticeId;
	public @JsonModel.Optional HappyPeriod happyPeriod;
}

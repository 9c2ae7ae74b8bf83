/*
 * Holds the current video reward and the one that follows it.
 */
package ata.crayfish.casino.models.sponsorpay;

import ata.core.meta.Model;

public class VideoRewardPacket extends Model {
    public int videoReward;
    public int nextVideoReward; 
}

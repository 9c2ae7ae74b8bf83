/*
 * Bundles a list of ad offers with a video reward, the pages left and a support URL.
 */
package ata.crayfish.casino.models.sponsorpay;

import ata.core.meta.Model;

import java.util.List;

public class AvailableAdsPacket extends Model {
    public List<Offer> offers;
    public int videoReward;
    public int pagesLeft;
    public String supportUrl;
}

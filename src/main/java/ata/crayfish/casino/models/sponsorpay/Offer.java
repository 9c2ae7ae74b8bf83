/*
 * Describes one ad offer: its id, types, texts, link and payout. Payout time, thumbnail and each
 * offer type are small nested models, each pairing a value with readable text, or low- and
 * high-resolution image entries.
 */
package ata.crayfish.casino.models.sponsorpay;

import ata.core.meta.Model;

import java.util.List;

public class Offer extends Model {
    public long offerId;
    public List<OfferType> offerTypes;
    public String title;
    public String teaser;
    public String requiredActions;
    public String link;
    public OfferPayoutTime timeToPayout;
    public OfferThumbnail thumbnail;
    public long payout;

    public static class OfferPayoutTime extends Model {
        public String readable;
        public long amount;
    }

    public static class OfferThumbnail extends Model {
        public String lowres;
        public String hires;
    }

    public static class OfferType extends Model {
        public long offerTypeId;
        public String readable;
    }
}

/*
 * Models a response that lists offers. It holds a code and message, paging counts, the offer list,
 * and an Information block naming the app, country, language, virtual currency and support URL.
 */
package ata.crayfish.casino.models.sponsorpay;

import ata.core.meta.Model;

import java.util.List;

public class OfferPacket extends Model {

    public String code;
    
    public String message;
    
    public Information information;
    
    public int count;
    
    public int pages;
    
    public List<Offer> offers;

    public static class Information extends Model {
        
        public String appid;
        
        public String country;
        
        public String language;
        
        public String appName;
        
        public String virtualCurrency;
        
        public String supportURL;
    }



}

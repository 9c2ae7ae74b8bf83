/*
 * Decides whether to show a consent dialog by comparing the last accepted message id against a
 * fixed current version, and records acceptance locally and on the server. The dialog shows only
 * while the accepted id is below the current version and either the device locale's country is in
 * a fixed list or the show flag has been set. Acceptance updates the local id before the server
 * call is sent.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;

import java.util.Arrays;
import java.util.List;

public class GDPRManager extends BaseRemoteManager {

    private int gdprLastMessageId;
    private boolean showGDPRDialog;
    private static String API_URL;


    public GDPRManager(Client client, String apiUrl){
        super(client);
        this.API_URL = apiUrl;
        this.gdprLastMessageId = 0;
    }

    public boolean shouldShowGDPRDialog() {
        // With the version at 2: an accepted id of 2 returns false whatever the country; an id of
        // 0 returns true for a locale country of FR, or for any country once
        // setShowGDPRDialog(true) was called.
        if ( getGDPRMessageVersion() <= this.gdprLastMessageId ) {
            return false;
        }
        return isEuropean() || this.showGDPRDialog;
    }

    public boolean hasAcceptedGDPRDiaog() {
        return this.gdprLastMessageId >= getGDPRMessageVersion();
    }

    public boolean isEuropean() {
        // Takes the country from the app's current locale configuration; a locale with no country
        // gives an empty string, which matches no entry.
        String country = ATAApplication.sharedApplication.getResources().getConfiguration().locale.getCountry();
        List<String> EUCountries = Arrays.asList(new String[]{
                "AT", "BE", "BG", "HR", "CY", "CZ",
                "DK", "EE", "FI", "FR", "DE", "GR",
                "HU", "IE", "IT", "LV", "LT", "LU",
                "MT", "NL", "PL", "PT", "RO", "SK",
                "SI", "ES", "SE", "CH", "GB"
        });
        return EUCountries.contains(country);
    }

    public void setGdprLastMessageId(int gdprLastMessageId) {
        this.gdprLastMessageId = gdprLastMessageId;
    }

    public void sendGDPRAcceptance() {
        // set the client side version first
        this.gdprLastMessageId = getGDPRMessageVersion();

        Bundle map = new Bundle();
        // Sends the current version as message_id. The null inner callback means the reply and any
        // failure are discarded, so the local id stays updated even if the call fails.
        map.putInt("message_id", getGDPRMessageVersion());
        client.performRemoteCall(this.API_URL + "/message_accepted/", map, new VoidCallback(null));
    }

    public void setShowGDPRDialog(boolean flag) {
        this.showGDPRDialog = flag;
    }

    private int getGDPRMessageVersion() {
        return 2;
    }

    public String getGDPRMessage(int gdprMessageId) {
        // Only ids 1 and 3 have text; 2 and any other id return an empty string.
        switch (gdprMessageId) {
            case 1:
                return "To serve offers, we need to let our advertisers know about you. Do you allow us to pass along your information to our partners, who maintain a profile of you and provide targeted advertising?";

            case 3:
                return "To serve offers and video rewards, we need to let our advertisers know about you. Do you allow us to pass along your information to our partners, who maintain a profile of you and provide targeted advertising?" +
                        "\n\nYou can disable video rewards from the Settings menu at any time.";
            case 2:
            default:
                return "";
        }
    }

}

/*
 * Model of an invitable Facebook friend. It adds the Graph id, used for avatar URLs and request
 * recipients, and a device list marked optional for JSON parsing; each device holds hardware and
 * os strings.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class FacebookFriend extends PlayerInvite {

    private String id;

    public String getId() {
        return id;
    }

    @JsonModel.Optional
    private ImmutableList<FacebookDevice> devices;

    public ImmutableList<FacebookDevice> getDevices() {
        return devices;
    }

    public static class FacebookDevice extends Model {

        private String hardware;
        private String os;

        public String getHardware() {
            return hardware;
        }

        public String getOs() {
            return os;
        }
    }
}

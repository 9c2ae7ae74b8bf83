/*
 * Immutable request body of three strings, named in snake_case on the wire by the Gson policy
 * Helpfish sets.
 */
package ata.helpfish.remote.model;

/**
 * Device details sent once before the first request, so agents know what the user runs.
 */
public class UserDetails {

    public final String deviceInfo;

    public final String osInfo;

    public final String appVersion;

    public UserDetails(String deviceInfo, String osInfo, String appVersion) {
        this.deviceInfo = deviceInfo;
        this.osInfo = osInfo;
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        // For logging only; Gson builds the JSON body from the fields, not from this string.
        return "UserDetails{" +
                "deviceInfo='" + deviceInfo + '\'' +
                ", osInfo='" + osInfo + '\'' +
                ", appVersion='" + appVersion + '\'' +
                '}';
    }
}

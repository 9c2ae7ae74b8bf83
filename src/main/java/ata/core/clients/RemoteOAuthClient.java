/*
 * Adds a bearer token to requests of the three RemoteClient call kinds, then passes them on to the
 * superclass unchanged. Each override fills an "Authorization" header from the current
 * accessToken, creating the header map when the caller passes null. The constructor also turns the
 * given secret into an HmacSHA256 key, which it keeps in the protected secretKey field.
 */
package ata.core.clients;

import android.os.Bundle;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class RemoteOAuthClient extends RemoteClient {
    /**
     * Read again on every call, so assigning a new token changes all later requests made through
     * this client.
     */
    public String accessToken;
    protected SecretKey secretKey;

    public RemoteOAuthClient(String host, int port, String accessToken, String secret) {
        super(host, port);
        try {
            // The secret's UTF-8 bytes become the key material; every Java platform must support
            // UTF-8, so the checked exception is only rethrown unchecked.
            this.secretKey = new SecretKeySpec(secret.getBytes("utf-8"), "HmacSHA256");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        this.accessToken = accessToken;
    }

    @Override
    public void performRemoteCall(String path, Bundle parameters, Map<String, String> headers, Callback<JSONObject> callback) {
        // A null map is replaced so the header can be added; a map passed in is changed in place,
        // and any Authorization value already in it is overwritten.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("Authorization", String.format(Locale.US, "Bearer %s", this.accessToken));
        super.performRemoteCall(path, parameters, headers, callback);
    }

    @Override
    public void performJSONRemoteCall(String path, Map<String, String> headers, HashMap<String, Object[]> arrayParams, Callback<JSONObject> callback) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("Authorization", String.format(Locale.US, "Bearer %s", this.accessToken));
        super.performJSONRemoteCall(path, headers, arrayParams, callback);
    }

    @Override
    public void performBinaryRemoteCall(String path, Bundle parameters, Map<String, String> headers, Callback<InputStream> callback) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("Authorization", String.format(Locale.US, "Bearer %s", this.accessToken));
        super.performBinaryRemoteCall(path, parameters, headers, callback);
    }
}

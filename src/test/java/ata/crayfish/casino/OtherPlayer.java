package ata.crayfish.casino;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Another player of the game, on another device: a guest registered on the game server stand-in
 * who calls its paths over HTTPS as that player's own client would.
 */
class OtherPlayer {

    /**
     * Read from the registration reply at "user" → "user_id"; tests use it to address this player
     * on the server.
     */
    final int userId;
    final String username;
    /**
     * Sent as the Bearer token on every call made through call; it never leaves this class.
     */
    private final String accessToken;

    OtherPlayer(String username) throws Exception {
        // Registration is the one request sent without a token; the reply must be a JSON object,
        // or the cast fails and the constructor throws.
        JsonObject login = (JsonObject) send(null, "registration/oauth/create_user", "username", username);
        this.accessToken = login.get("access_token").getAsString();
        this.userId = login.getAsJsonObject("user").get("user_id").getAsInt();
        this.username = username;
    }

    /** A call of this player's session: the path under /game/, then parameter names and values. */
    JsonElement call(String path, String... params) throws Exception {
        return send(accessToken, path, params);
    }

    private static JsonElement send(String token, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params are read in pairs, name then value, so an odd count ends in an
        // ArrayIndexOutOfBoundsException. Only values are URL-encoded: ("username", "Lucky Lou")
        // gives "username=Lucky+Lou". Names are appended as given.
        for (int i = 0; i < params.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:8443/game/" + path).openConnection();
        connection.setSSLSocketFactory(trustingContext().getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The body is written and its stream closed before getResponseCode, which is what sends
        // the request and waits for the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // A non-200 reply has its body on the error stream, so the stream is chosen by status
        // before reading.
        try (InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != HttpURLConnection.HTTP_OK) {
                // The message reads as path, status and body, e.g.
                // "registration/oauth/create_user: 400 …", so a failing test shows the server's
                // own answer.
                throw new IOException(path + ": " + status + " " + body);
            }
            // The parse is returned untyped; callers cast to the object or array they expect.
            return JsonParser.parseString(body);
        }
    }

    /** The stand-in's certificate is self-signed, as the app's development client accepts it. */
    private static SSLContext trustingContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The trust manager's checks are empty, so any certificate chain is accepted for this
        // context. A new context is built for every request.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}

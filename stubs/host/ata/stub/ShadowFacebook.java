package ata.stub;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.WebDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Facebook's side of the SDK under Robolectric: its web dialogs and its Graph API.
 * It holds a few Facebook users: the first is signed in to Facebook on this device, the others are
 * that user's friends. Facebook's SDK runs as it is up to the point where it would ask Facebook:
 * the login dialog is answered as Facebook answers a signed-in user who allows the app (a token for
 * that user), the game request dialog as that user sending the requests, and the Graph requests
 * "me" and "me/friends" with that user's profile and friends. (robolectric.properties names the
 * two shadows.)
 */
public class ShadowFacebook {

    /** id, first name, last name: the user signed in to Facebook, then the friends. */
    static final String[][] USERS = {{"10001", "Frankie", "Fortune"}, {"10002", "Annie", "Ace"},
            {"10003", "Max", "Spinner"}, {"10004", "Rita", "Reel"}, {"10005", "Sam", "Cherry"}};
    private static int requests;

    /** The token Facebook gives the app for the user with this id. */
    public static String token(String id) {
        return "fb-token-" + id;
    }

    private static String[] user(String token) {
        for (String[] user : USERS) {
            if (token(user[0]).equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject profile(String[] user) throws JSONException {
        return new JSONObject().put("id", user[0]).put("first_name", user[1]).put("last_name", user[2])
                .put("name", user[1] + " " + user[2]);
    }

    /** Facebook's dialogs (com.facebook.internal.WebDialog): answered instead of loading the page. */
    @Implements(WebDialog.class)
    public static class Dialog extends ShadowDialog {

        @RealObject
        private WebDialog dialog;

        @Implementation
        protected void onStart() {
            // The dialog never loads its web page, unlike the SDK's WebDialog; only the oauth and
            // apprequests actions get an answer, and any other action gets an error.
            Uri url = Uri.parse(ReflectionHelpers.<String>getField(dialog, "url"));
            String action = url.getLastPathSegment();
            final Bundle values = new Bundle();
            if ("oauth".equals(action)) {
                String id = USERS[0][0];
                values.putString("access_token", token(id));
                values.putString("expires_in", "5184000");
                values.putString("granted_scopes", url.getQueryParameter("scope"));
                values.putString("denied_scopes", "");
                values.putString("signed_request", "signature." + Base64.encodeToString(
                        ("{\"user_id\":\"" + id + "\"}").getBytes(), Base64.NO_WRAP));
                values.putString("e2e", url.getQueryParameter("e2e"));
                values.putString("state", url.getQueryParameter("state"));
            } else if ("apprequests".equals(action)) {
                // to the friends the app named, or else to all of them
                String to = url.getQueryParameter("to");
                List<String> ids = new ArrayList<>();
                if (to != null && !to.isEmpty()) {
                    ids.addAll(Arrays.asList(to.split(",")));
                } else {
                    for (int i = 1; i < USERS.length; i++) {
                        ids.add(USERS[i][0]);
                    }
                }
                values.putString("request", String.valueOf(++requests));
                for (int i = 0; i < ids.size(); i++) {
                    values.putString("to[" + i + "]", ids.get(i));
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (values.isEmpty()) {
                    ReflectionHelpers.callInstanceMethod(dialog, "sendErrorToListener",
                            ClassParameter.from(Throwable.class, new FacebookException("No such dialog: " + action)));
                } else {
                    ReflectionHelpers.callInstanceMethod(dialog, "sendSuccessToListener",
                            ClassParameter.from(Bundle.class, values));
                }
            });
        }
    }

    /** Graph requests (com.facebook.GraphRequest): answered from the users held. */
    @Implements(GraphRequest.class)
    public static class Graph {

        @RealObject
        private GraphRequest request;

        /** Answers on the main thread, where the SDK hands Graph answers to their callbacks. */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // the token of the request, or the one its parameters carry
            AccessToken token = request.getAccessToken();
            String[] me = user(token != null ? token.getToken() : request.getParameters().getString("access_token"));
            final GraphResponse response;
            try {
                JSONObject body = null;
                // Only the paths me and me/friends are answered, and me/friends lists every other
                // held user. Any other path gets error 803.
                if (me != null && "me".equals(request.getGraphPath())) {
                    body = profile(me);
                } else if (me != null && "me/friends".equals(request.getGraphPath())) {
                    JSONArray friends = new JSONArray();
                    for (String[] user : USERS) {
                        if (user != me) {
                            friends.put(profile(user));
                        }
                    }
                    body = new JSONObject().put("data", friends);
                }
                FacebookRequestError error = body != null ? null : new FacebookRequestError(me == null ? 190 : 803,
                        "OAuthException", me == null ? "Invalid OAuth access token." : "Unknown path");
                response = ReflectionHelpers.callConstructor(GraphResponse.class,
                        ClassParameter.from(GraphRequest.class, request),
                        ClassParameter.from(HttpURLConnection.class, null),
                        ClassParameter.from(String.class, body != null ? body.toString() : null),
                        ClassParameter.from(JSONObject.class, body),
                        ClassParameter.from(JSONArray.class, null),
                        ClassParameter.from(FacebookRequestError.class, error));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (request.getCallback() != null) {
                new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
            }
            // Returns null, unlike the SDK, which returns the task it started, so a caller that
            // keeps the returned task gets null.
            return null;
        }
    }
}

/*
 * Runs a Facebook login on behalf of an activity and hands the outcome to a FacebookLoginCallback
 * as either a result or an error. The shared callback manager links the login screen's answer back
 * to the registered callback, so the outcome arrives only once the starting activity forwards its
 * activity result to it.
 */
package ata.crayfish.casino.utility;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookUtils {

    /**
     * Shared by every Facebook login and dialog. The activity that started one must pass its
     * onActivityResult on to it.
     */
    public static final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Logs in to Facebook and reports to the callback. A token that is still valid is reported at
     * once without opening the login screen. A cancelled login is reported as an error.
     */
    public static void loginWithCallback(Activity activity, final FacebookLoginCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            // The LoginResult is rebuilt from the cached token's granted and declined permissions,
            // so the callback sees the same shape as after a fresh login.
            callback.facebookLoginResult(new LoginResult(accessToken,
                    accessToken.getPermissions(), accessToken.getDeclinedPermissions()));
            return;
        }

        // Registering again replaces the callback of an earlier login.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                callback.facebookLoginResult(result);
            }

            @Override
            public void onCancel() {
                // Cancellation brings no result, so it is wrapped in an exception and the callback
                // can tell it apart from other errors only by its type.
                callback.facebookLoginError(new FacebookOperationCanceledException("Facebook login cancelled"));
            }

            @Override
            public void onError(FacebookException e) {
                callback.facebookLoginError(e);
            }
        });
        // Opens the login screen asking only for read permissions; the answer reaches one of the
        // three methods above when callbackManager gets the activity result.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
    }
}

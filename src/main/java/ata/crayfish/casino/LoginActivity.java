/*
 * Runs the launch and login screen: it restores a session from a stored refresh token, or offers
 * Facebook and guest login, then opens the activity held in nextAction. onCreate wires the buttons
 * and calls tryLogin, which either starts a login at once or shows the login buttons. Server
 * responses arrive in loginCallback, createCallback or facebookLoginCallback, pass through
 * updateMasterAudio to enterLobby, and end in onCancel, which starts nextAction and finishes. The
 * loggingIn, isActivityShowing and showingLink flags are shared across these callbacks and the
 * lifecycle methods. onNewIntent separately handles notification actions delivered to this
 * activity.
 */
package ata.crayfish.casino;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.models.FeaturedProduct;
import ata.crayfish.casino.models.StartupNotice;
import ata.crayfish.casino.notifications.NotificationUtils;
import ata.crayfish.casino.notifications.PushNotification;
import ata.crayfish.casino.utility.FacebookLoginCallback;
import ata.crayfish.casino.utility.FacebookUtils;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.models.LoginUser;

import com.chartboost.sdk.Chartboost;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import itembox.crayfish.x.R;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements WebDialog.WebDialogListener {

    /**
     * Preference keys written to the default SharedPreferences by facebookLoginCallback once a
     * Facebook account has been linked.
     */
    public static final String FACEBOOK_LINKED = "facebook_linked";
    public static final String FACEBOOK_APP_ID = "facebook_app_id";
    /**
     * Values compared with startupNotice.type in enterLobby; a blocking notice (1) never gets a
     * skip button and is never continued past automatically, while any other type can be.
     */
    public static final int STARTUP_NOTICE_BLOCKING = 1;
    public static final int STARTUP_NOTICE_GENERAL = 2;
    private static final String STARTUP_NOTICE_TITLE = "Important News!";
    private static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * Application-wide singleton, read when the activity is constructed; the refresh token, the
     * managers and currentUser are all reached through it.
     */
    private CasinoApplication core = CasinoApplication.sharedApplication;

    /**
     * Set by the guest and Facebook handlers so repeated taps are ignored while a login is in
     * flight; cleared on each failure path so the buttons work again.
     */
    private boolean loggingIn = false;
    /**
     * True between onResume and onPause; failure and notice dialogs are only shown while it is
     * true.
     */
    private boolean isActivityShowing;
    /**
     * Set by onRightButton when a notice link is opened from a dialog, so that returning to this
     * screen continues to nextAction in onResume.
     */
    private boolean showingLink;
    /**
     * Only true when a Chartboost app id is configured; the lifecycle overrides check it before
     * forwarding to Chartboost.
     */
    private boolean chartboost = false;

    private ImageView background;
    private ImageButton facebookButton;
    private Button reloginButton;
    private Button guestButton;
    private Button privacyPolicyButton;
    private ProgressBar loadingIndicator;
    private View facebookView;

    /**
     * Activity launched once login completes; onboarding cases replace it, and enterLobby adds
     * extras to it before onCancel starts it.
     */
    private Intent nextAction;
    /**
     * Kept after enterLobby so onRightButton can open the notice's url.
     */
    private StartupNotice startupNotice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        background = (ImageView) findViewById(R.id.iv_background);
        // A large splash image can run out of memory; catching the error lets the screen continue
        // with the background cleared instead of crashing.
        try {
            background.setImageDrawable(getResources().getDrawable(R.drawable.default_splash));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        // A caller may forward an intent under the "intent" extra; it is only used when it
        // resolves to an activity in this app's own package, otherwise MainActivity is the
        // destination.
        Intent requestedAction = null;
        if (getIntent().hasExtra("intent")) {
            requestedAction = getIntent().getParcelableExtra("intent");
        }
        if (requestedAction != null && resolvesToOwnActivity(requestedAction)) {
            nextAction = requestedAction;
        } else {
            nextAction = new Intent(this, MainActivity.class);
        }

        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        reloginButton = (Button) findViewById(R.id.btn_relogin);
        facebookButton = (ImageButton) findViewById(R.id.btn_facebook_login_splash);
        facebookView = findViewById(R.id.rl_facebook_btn);
        guestButton = (Button) findViewById(R.id.btn_guest_login);
        privacyPolicyButton = (Button) findViewById(R.id.btn_privacy_policy);

        reloginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryLogin();
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFacebookButtonClicked();
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGuestButtonClicked();
            }
        });

        privacyPolicyButton.setOnClickListener(view -> onPrivacyPolicyButtonClicked());

        // Buttons start enabled, but whether they are visible is decided by tryLogin.
        reloginButton.setEnabled(true);
        facebookButton.setEnabled(true);
        guestButton.setEnabled(true);

        // An empty chartboost_app_id resource leaves Chartboost unstarted and the flag false.
        String chartboostId = getString(R.string.chartboost_app_id);
        if (chartboostId.length() > 0) {
            chartboost = true;
            Chartboost.startWithAppId(this, chartboostId, getString(R.string.chartboost_secret));
            Chartboost.onCreate(this);
        }

        // Called last so every view and listener it touches already exists.
        tryLogin();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Asks a service in this package to clear unread state for the given type (0 if absent),
        // then restarts the same intent under another action so it does not match this branch
        // again.
        if ("ata.squid.CLEAR_THEN_START_ACTIVITY".equals(newIntent.getAction())) {
            Intent clearUnreadIntent = new Intent("ata.squid.CLEAR_UNREAD");
            clearUnreadIntent.putExtra("type",
                    newIntent.getIntExtra("type", 0));
            clearUnreadIntent.setPackage(getPackageName());
            startService(clearUnreadIntent);

            newIntent.setAction("ata.squid.START_INTENT");
            startActivity(newIntent);
        } else if ("ata.squid.SHOW_REGEN_NOTIFICATION".equals(newIntent.getAction())) {
            // The "regen" extra is used as a chip count: regen 500 gives "You have 500 FREE
            // chips!"; regen 0 with balance 2000 gives the formatted balance title; both 0 give
            // the generic message.
            long alarmTime = newIntent.getLongExtra("regen",0);
            long currentBalance = newIntent.getLongExtra("balance",0);
            String title;
            String body;
            if (alarmTime > 0) {
                title = String.format("You have %d FREE chips!", alarmTime);
                body = "Touch to collect your chips.";
            } else if (currentBalance > alarmTime) {
                title = String.format("You have $%s chips!", Utility
                        .formatDecimal(currentBalance, true));
                body = "Touch to win more.";
            } else {
                title = "Thousands of people are playing Casino right now!";
                body = "Play for FREE!";
            }
            // The notification is posted first, then the next regen notification is rescheduled
            // with false, while the schedule action below passes true.
            NotificationUtils.generateNotification(this, PushNotification.getLocalNotification(title, body));
            NotificationUtils.rescheduleRegenNotification(this, newIntent, false);
        } else if ("ata.squid.SCHEDULE_REGEN_NOTIFICATION".equals(newIntent.getAction())) {
            NotificationUtils.rescheduleRegenNotification(this, newIntent, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (chartboost) Chartboost.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (chartboost) Chartboost.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (chartboost) Chartboost.onDestroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActivityShowing = true;

        // Coming back from a notice link opened in a dialog continues straight on to nextAction.
        if (showingLink) {
            onCancel(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActivityShowing = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK's callback manager needs the activity result to finish the login
        // started by FacebookUtils; without this, facebookCallback would never be invoked.
        FacebookUtils.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers a new account with the given auth data, the techtree_version resource and a random
     * name; the result goes to createCallback.
     */
    private void createUser(String authType, Bundle authData) {
        core.registrationManager.createUser(
                authType,
                authData,
                getString(R.string.techtree_version),
                randomUsername(),
                createCallback);
    }

    private String randomUsername() {
        // Math.random() lies in [0, 1), so the number is 0 to 999999 with no padding: 0.0123456
        // gives "VIP 12345". Two users can draw the same name.
        return "VIP " + (int)(Math.random() * 1000000);
    }

    private boolean resolvesToOwnActivity(Intent intent) {
        // resolveActivity returns null when no activity handles the intent, so such an intent is
        // rejected as well.
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    /**
     * Handles refresh-token and guest login responses. With an access_token the user goes on, to
     * onboarding if currentUser says so; with no token but a stored refresh token, a new user is
     * created from that refresh token; otherwise the response is rejected with a friendly message.
     */
    private RemoteClient.Callback<JSONObject> loginCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, result.toString());

            if (result.has("access_token")) {
                if (core.currentUser.onboarding) {
                    nextAction = createOnboardingActivityIntent();
                }
                updateMasterAudio(result);
            } else if (core.getRefreshToken() != null){
                Bundle authData = new Bundle();
                authData.putString("refresh_token", core.getRefreshToken());
                createUser("refresh_token", authData);
            } else {
                throw new RemoteClient.FriendlyException("Unable to log in.");
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            try {
                throw new Exception("Failed");
            } catch (Exception e) {
                e.printStackTrace();
                // Every failure hides the spinner, shows a dialog only if the screen is visible,
                // and clears loggingIn. It then shows the first-time buttons when no refresh token
                // is stored, or the relogin button when one is.
                DebugLog.e(TAG, "Failed to login: " + failure.friendlyMessage);
                loadingIndicator.setVisibility(View.GONE);
                if (isActivityShowing) {
                    CrayfishMessageDialog dialog = new CrayfishMessageDialog(LoginActivity.this,
                            true, null, "Can't Login", failure.friendlyMessage.toString(),
                            "Okay", null);
                    dialog.show();
                }

                loggingIn = false;
                if (core.getRefreshToken() == null) {
                    facebookView.setVisibility(View.VISIBLE);
                    guestButton.setVisibility(View.VISIBLE);
                } else {
                    reloginButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * A newly created account always goes to onboarding; failures are handled by loginCallback's
     * failure path.
     */
    private RemoteClient.Callback<JSONObject> createCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
            if (result.has("access_token")) {
                nextAction = createOnboardingActivityIntent();
                updateMasterAudio(result);
            } else {
                throw new RemoteClient.FriendlyException("Could not create account");
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            loginCallback.onFailure(failure);
        }
    };

    /**
     * With a stored refresh token, the session is restored through Facebook when a non-expired
     * Facebook access token exists, or with the refresh token alone. Without one, this is a first
     * launch: the install is reported, firstLogin is set and the login buttons appear.
     */
    private void tryLogin() {
        reloginButton.setVisibility(View.GONE);

        if (core.getRefreshToken() != null) {
            facebookView.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            if (isLoggedIn) {
                // onFacebookButtonClicked sets loggingIn, whereas the refresh-token path below
                // does not.
                onFacebookButtonClicked();
            } else {
                finishWithRefreshToken();
            }
        } else {
            core.loginManager.reportInstall();
            core.firstLogin = true;
            facebookView.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * When setupApplication returns true, nextAction starts here without waiting; otherwise
     * completion is left to loginCallback.
     */
    private void finishWithRefreshToken(){
        Bundle args = new Bundle();
        args.putString("refresh_token", core.getRefreshToken());

        if(core.setupApplication("refresh_token", args, loginCallback)) {
            startActivity(nextAction);
            finish();
        }
    }

    /**
     * Fetches the Facebook profile with a Graph "me" request and saves its first_name as the
     * username. Only after that update succeeds does login continue with the original login
     * response.
     */
    private void createProfileWithFacebook(final JSONObject loginResult) {
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                if (response.getError() == null) {
                    try {
                        String username = jsonObject.getString("first_name");
                        // The completion metric is pinged only after the server accepts the
                        // profile, and then login continues.
                        core.profileManager.updateProfile(
                                username,
                                Integer.valueOf(1),
                                null,
                                new RemoteClient.Callback<LoginUser>() {
                                    @Override
                                    public void onSuccess(LoginUser result) throws RemoteClient.FriendlyException {
                                        core.currentUser.updateFrom(result);
                                        core.metricsManager.pingEventOnce(R.string.metrics_progress_onboarding_complete);
                                        updateMasterAudio(loginResult);
                                    }

                                    @Override
                                    public void onFailure(RemoteClient.Failure failure) {
                                        String message = failure.friendlyMessage.toString();
                                        onError(message);
                                    }
                                }
                        );
                    } catch (JSONException e) {
                        onError(e.getMessage());
                    }
                } else {
                    onError(response.getError().getErrorMessage());
                }
            }

            // Shared error path for the Graph request, JSON parsing and the profile update: shows
            // a toast, restores the login buttons and clears loggingIn so the user can try again.
            private void onError(String errorMessage) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                facebookView.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.VISIBLE);
                loggingIn = false;
            }
        }).executeAsync();
    }

    /**
     * Master audio is downloaded only when the tech tree reports an update. Success and failure
     * both go to enterLobby, so a failed download never blocks login.
     */
    private void updateMasterAudio(final JSONObject response) {
        if(core.techTree.wasTechTreeUpdated()) {
            core.assetManager.downloadMasterAudio(new RemoteClient.Callback<InputStream>() {
                @Override
                public void onSuccess(InputStream result) throws RemoteClient.FriendlyException {
                    enterLobby(response);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    Log.e(TAG, failure.toString());
                    enterLobby(response);
                }
            });
        } else {
            enterLobby(response);
        }
    }

    /**
     * Adds optional extras to nextAction, then handles the server's startup notice, which decides
     * whether to continue at once or wait for a dialog button.
     */
    private void enterLobby(final JSONObject loginInfo) {

        Log.i(TAG, "Login enterLobby with: " + loginInfo.toString());
        // Pass the featured product and the referrer on to the next activity.
        try {
            // Skipped when nextAction sets show_featured_product to false, as the onboarding
            // intent does. Only the first entry of a non-empty array is passed on, rebuilt through
            // Model and serialised back to a string.
            if (nextAction.getBooleanExtra("show_featured_product", true)
                    && loginInfo.has("featured_products")
                    && !loginInfo.isNull("featured_products")) {
                JSONArray featured = loginInfo.getJSONArray("featured_products");
                if(featured.length() > 0){
                    FeaturedProduct p = Model.create(FeaturedProduct.class, featured.getJSONObject(0));
                    nextAction.putExtra("featured_product", p.convertToJSON().toString());
                }
            }

            if (loginInfo.has("referred_by") && !loginInfo.isNull("referred_by")) {
                JSONObject referredBy = loginInfo.getJSONObject("referred_by");
                nextAction.putExtra("referred_by", referredBy.toString());
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        } catch (ModelException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        }

        // Startup notice
        try {
            // A missing or null startup_notice throws JSONException, which continues to nextAction
            // at once.
            startupNotice = Model.create(StartupNotice.class, loginInfo.getJSONObject("startup_notice"));

            // A blocking notice shows an action button (actionText, or "View" if null) only when
            // it has a url; without a url, no listener is passed.
            if (isActivityShowing && startupNotice.type == STARTUP_NOTICE_BLOCKING) {
                String offerText = startupNotice.actionText == null ? "View" : startupNotice.actionText;
                if (startupNotice.url != null && !startupNotice.url.isEmpty()) {
                    ViewUtils.showStartupNoticeDialog(this, LoginActivity.this, false, STARTUP_NOTICE_TITLE, startupNotice.text, null, offerText, startupNotice.contentUrl);
                } else {
                    ViewUtils.showStartupNoticeDialog(this, null, false, STARTUP_NOTICE_TITLE, startupNotice.text, null, null, startupNotice.contentUrl);
                }
            } else if (isActivityShowing) {
                if (startupNotice.url != null && !startupNotice.url.isEmpty()) {
                    ViewUtils.showStartupNoticeDialog(this, LoginActivity.this, true, STARTUP_NOTICE_TITLE, startupNotice.text, "Skip", startupNotice.actionText, startupNotice.contentUrl);
                } else {
                    ViewUtils.showStartupNoticeDialog(this, LoginActivity.this, true, STARTUP_NOTICE_TITLE, startupNotice.text, "Okay", null, startupNotice.contentUrl);
                }
            } else if (startupNotice.type != STARTUP_NOTICE_BLOCKING) {
                onCancel(false);
            }
        } catch (JSONException | ModelException e) {
            onCancel(false);
        }
    }

    /**
     * Onboarding opts out of the featured product extra that enterLobby would otherwise attach.
     */
    private Intent createOnboardingActivityIntent() {
        Intent nextAction = new Intent(LoginActivity.this, OnboardingActivity.class);
        nextAction.putExtra("show_featured_product", false);
        return nextAction;
    }

    private void onGuestButtonClicked() {
        if (loggingIn) {
            return;
        }

        loggingIn = true;
        facebookView.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // The guest login sends the temporary auth type with empty auth data; as with the refresh
        // token, a true result starts nextAction at once.
        if(core.setupApplication("urn:athinkingape:temporary:v1", Bundle.EMPTY, loginCallback)) {
            startActivity(nextAction);
            finish();
        }
    }

    private void onFacebookButtonClicked() {
        if (loggingIn) {
            return;
        }

        loggingIn = true;
        facebookView.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        FacebookUtils.loginWithCallback(LoginActivity.this, facebookCallback);
    }

    /**
     * Receives the Facebook SDK login result. With no stored refresh token, a new account is set
     * up from the Facebook token through facebookLoginCallback and the connect metric is pinged
     * once. Otherwise both tokens go to the server under the refresh_token type and are handled by
     * loginCallback.
     */
    private FacebookLoginCallback facebookCallback = new FacebookLoginCallback() {
        @Override
        public void facebookLoginResult(LoginResult result) {
            facebookView.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);

            Bundle authData = new Bundle();
            String accessToken = result.getAccessToken().getToken();
            authData.putString("facebook_access_token", accessToken);
            DebugLog.i(TAG, "Received user's facebook AccessToken.");

            if (core.getRefreshToken() == null) {
                core.setupApplication(
                        "urn:athinkingape:facebook:v1",
                        authData,
                        LoginActivity.this.facebookLoginCallback);
                core.metricsManager.pingEventOnce(R.string.metrics_progress_fb_connect);
            } else {
                authData.putString("refresh_token", core.getRefreshToken());
                core.setupApplication(
                        "refresh_token",
                        authData,
                        LoginActivity.this.loginCallback);
            }
        }

        @Override
        public void facebookLoginError(FacebookException e) {
            DebugLog.e(TAG, "Failed to open Facebook session: " + e.getMessage());

            if (!isFinishing()) {
                CrayfishMessageDialog dialog = new CrayfishMessageDialog(LoginActivity.this,
                        true, null, "Can't Connect", "Unable to connect with Facebook", "Okay", null);
                dialog.show();
            }

            facebookView.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            loggingIn = false;
        }
    };

    /**
     * Records the Facebook link and the app id in preferences before continuing; users still
     * onboarding take their profile from Facebook first.
     */
    private RemoteClient.Callback<JSONObject> facebookLoginCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully linked Facebook account.");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FACEBOOK_LINKED, true);
            editor.putString(FACEBOOK_APP_ID, getString(R.string.facebook_app_id));
            editor.apply();

            if (core.currentUser.onboarding) {
                createProfileWithFacebook(result);
            } else {
                updateMasterAudio(result);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            loginCallback.onFailure(failure);
            loggingIn = false;
        }
    };

    private void onPrivacyPolicyButtonClicked() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.apps.example/privacy_policy.html")));
    }

    @Override
    public void onLeftButton(boolean isDialog) {
        onCancel(isDialog);
    }

    @Override
    public void onRightButton(boolean isDialog) {
        // Opens the notice's url if it has one, and records whether it was opened from a dialog so
        // onResume can continue afterwards. With no url, a dialog's right button simply continues.
        if (startupNotice != null && startupNotice.url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startupNotice.url)));
            showingLink = isDialog;
        } else if (isDialog) {
            onCancel(false);
        }
    }

    @Override
    public void onBottomButton(boolean isDialog) {}

    @Override
    public void onCancel(boolean isDialog) {
        startActivity(nextAction);
        finish();
    }

}

/*
 * Collects a display name and an avatar from a new user, sends them to the profile service, then
 * opens the main screen. The avatar is the user's Facebook image when the launching intent says a
 * Facebook login happened. Otherwise it is one of four bundled images chosen at random, or an
 * image the user picks from a content provider. A picked image is either decoded from a local path
 * or first copied to a temporary file by a background task, and is then uploaded. The
 * avatarUploading, continueHit and avatarFileId fields link the upload to the continue button:
 * pressing continue during an upload only sets continueHit, and the upload's success callback then
 * submits the profile itself. When there is no profile manager yet, a login call runs before
 * either the upload or the profile update.
 */
package ata.crayfish.casino;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.crayfish.BaseActivity;
import ata.crayfish.casino.models.FacebookReferrer;
import ata.crayfish.casino.utility.BitmapUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UploadHandle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App onboarding screen activity.
 */
public class OnboardingActivity extends BaseActivity {

    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static final String TAG = OnboardingActivity.class.getCanonicalName();

    private CasinoApplication core;
    private ImageView avatarImage;
    private ImageView background;
    private EditText usernameEditText;
    private ProgressBar loadingIndicator;
    private CustomFontButton continueButton;
    /**
     * Set true in onResume and false in onPause; it decides whether the continue button is
     * re-enabled and whether an upload failure shows a dialog.
     */
    private boolean isActivityShowing;
    /**
     * Read from the "facebook_logged_in" extra; updateProfile uses it to send avatar type 1,
     * unless an uploaded file id exists.
     */
    private boolean useFacebookImage;
    /**
     * Must equal the literal 1 that changeAvatar passes to startActivityForResult, or picked
     * images are ignored.
     */
    private final int SELECT_PICTURE = 1;
    /**
     * Drawable of the randomly chosen bundled avatar, set only in the non-Facebook branch;
     * getBundledAvatarId turns it into a server id.
     */
    private int avatarId;
    /**
     * Parsed from the "referred_by" extra and forwarded to MainActivity; stays null when the extra
     * is missing or fails to parse.
     */
    private FacebookReferrer referrer;

    /**
     * True from the start of a download or upload until its callback runs; while true, submit
     * defers instead of updating the profile.
     */
    private boolean avatarUploading = false;
    /**
     * Set when continue is pressed during an upload, so uploadAvatarCallback sends the profile
     * once the file id is known.
     */
    private boolean continueHit = false;
    /**
     * Server file id from a successful upload; once set, updateProfile sends type 3 with this id
     * ahead of the Facebook and bundled choices.
     */
    private Long avatarFileId = null;

    /**
     * Configures the onboarding activity.
     *
     * @param savedInstanceState The previous state of this activity, if it is
     *                           being resumed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        core = CasinoApplication.sharedApplication;

        core.metricsManager.enableOneShotEvents();
        core.metricsManager.pingEventOnce(R.string.metrics_progress_onboarding_start);

        // Setup Views
        background = (ImageView) findViewById(R.id.iv_background);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        usernameEditText = (EditText) findViewById(R.id.et_username);
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        continueButton = (CustomFontButton) findViewById(R.id.btn_continue);

        // False when the extra is absent, which selects the random bundled avatar below.
        useFacebookImage = getIntent().getBooleanExtra("facebook_logged_in", false);

        // A ModelException or JSONException is only logged, so onboarding continues without a
        // referrer.
        if (getIntent().hasExtra("referred_by")) {
            try {
                referrer = Model.create(FacebookReferrer.class,
                        new JSONObject(getIntent().getStringExtra("referred_by")));
            } catch (ModelException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            } catch (JSONException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            }
        }

        // Setup background image programmatically.
        try {
            // The drawable is loaded inside a try so an OutOfMemoryError leaves the screen without
            // a background instead of ending the activity.
            background.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_bg));
        } catch (OutOfMemoryError e) {
            // Fall back to no background when the image can't be loaded.
            background.setBackgroundResource(0);
        }

        // Hidden until submit shows it.
        loadingIndicator.setVisibility(View.GONE);

        if (useFacebookImage) {

            int userId = core.currentUser.userId;

            core.avatarManager.getAvatarImage(getResources(), userId, true, false, false, avatarImage);

            // Used to get user name.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The Graph request runs only with a current, unexpired token; otherwise the name
            // field starts empty.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            if (isLoggedIn) {
                // The callback fills the name field with the profile's first_name; an error
                // response or a missing field leaves the field as it was, so the user can still
                // type a name.
                GraphRequest request = GraphRequest.newMeRequest(accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (response.getError() != null) {
                                    System.out.println("ERROR");
                                } else {
                                    System.out.println("Success");
                                    try {
                                        String profileName = object.getString("first_name");
                                        usernameEditText.setText(profileName);
                                    } catch (JSONException e) {
                                        // Do nothing.
                                    }
                                }
                            }

                        });
                request.executeAsync();
            }

        } else {

            // nextInt(4) returns 0 to 3 and every value has a case, so this default is always
            // replaced; for example 2 gives avatar_3, later sent as bundled id 3.
            avatarId = R.drawable.avatar_1;
            Random rand = new Random();
            int temp = rand.nextInt(4);

            switch (temp % 4) {
                case 0:
                    avatarId = R.drawable.avatar_1;
                    break;
                case 1:
                    avatarId = R.drawable.avatar_2;
                    break;
                case 2:
                    avatarId = R.drawable.avatar_3;
                    break;
                case 3:
                    avatarId = R.drawable.avatar_4;
                    break;
            }

            avatarImage.setImageResource(avatarId);

        }

        // Setup event handlers
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAvatar();
            }
        });

        usernameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.metricsManager.pingEventOnce(R.string
                        .metrics_progress_onboarding_touch_username);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The button is disabled for 1000 ms against double taps, and re-enabled only if
                // the activity is still in front.
                continueButton.setEnabled(false);
                submit();
                Handler handler = new Handler();
                Runnable command = new Runnable() {

                    @Override
                    public void run() {
                        if (isActivityShowing) {
                            continueButton.setEnabled(true);
                        }
                    }
                };
                handler.postDelayed(command, 1000);
            }
        });
    }


    /**
     * Handle the case where the user clicks the continue button. User
     * information entered are sent to the server.
     */
    private void submit() {

        // Trimmed, so a name of only spaces counts as empty and stops the submit before the
        // loading indicator is shown.
        final String username = usernameEditText.getText().toString().trim();
        if (username.isEmpty()) {
            Toast.makeText(this, "Invalid Username", Toast.LENGTH_LONG).show();
            return;
        }

        loadingIndicator.setVisibility(View.VISIBLE);

        // A pending upload defers the update; uploadAvatarCallback.onSuccess calls updateProfile
        // with type 3 when continueHit is set.
        if (avatarUploading) {
            continueHit = true;
        } else {
            // With no profile manager, loginUser runs first and the profile update follows only
            // after it succeeds; a login failure shows a dialog.
            if (core.profileManager == null) {
                loginUser(new RemoteClient.Callback<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                        updateProfile(username);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        CrayfishMessageDialog dialog = new CrayfishMessageDialog(OnboardingActivity.this,
                                "Oops!",
                                "The app is in an illegal state. Please close it completely and retry.",
                                "Okay");
                        dialog.show();
                    }

                });
            } else {
                updateProfile(username);
            }

        }

    }

    /**
     * Selects the avatar type sent with the name. Example: a user without Facebook who got
     * avatar_2 and uploaded nothing sends type 0 with id 2, while any uploaded file id sends type
     * 3.
     */
    private void updateProfile(String username) {
        if (avatarFileId != null) {
            core.profileManager.updateProfile(username, 3,
                    avatarFileId, updateProfileCallback);
        } else if (useFacebookImage) {
            core.profileManager.updateProfile(username, 1,
                    null, updateProfileCallback);
        } else {
            core.profileManager.updateProfile(username, 0,
                    getBundledAvatarId(avatarId), updateProfileCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityShowing = false;
    }

    /**
     * Launches an intent to allow the user to change his avatar by selecting an image to upload.
     */
    private void changeAvatar() {
        // Uses pingEvent rather than pingEventOnce, so every tap is recorded.
        this.core.metricsManager.pingEvent(R.string.metrics_progress_onboarding_touch_profile);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Handles the selection of an image.
     *
     * @param requestCode The request code that was sent to the activity.
     * @param resultcode  The result code of the action performed within the
     *                    activity.
     * @param intent      The result returned from the acitivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent intent) {
        super.onActivityResult(requestCode, resultcode, intent);

        // Deal with our activity completing
        if (requestCode == SELECT_PICTURE) {

            // Any other result code, such as a cancelled picker, leaves all state unchanged.
            if (resultcode == RESULT_OK) {
                // Cleared so an earlier continue press does not submit automatically after this
                // new image is uploaded.
                continueHit = false;
                Uri uri = intent.getData();
                // A null or empty URI cannot be read, so the user is asked to choose again.
                if (uri == null || uri.toString().length() == 0) {
                    DebugLog.e(TAG, "Unable to decode image.");
                    CrayfishMessageDialog dialog = new CrayfishMessageDialog(this,
                            "Can't Upload Image",
                            "Please Try Selecting Another Photo.", "Okay");
                    dialog.show();
                } else {
                    String filePath;
                    // DATA may hold a file path or URL; DISPLAY_NAME is only checked for presence,
                    // to decide whether the content can be streamed.
                    final String[] dataColumn = {
                            MediaStore.MediaColumns.DATA,
                            OpenableColumns.DISPLAY_NAME
                    };
                    Cursor cursor = getContentResolver().query(uri, dataColumn, null, null, null);
                    if (cursor != null) {
                        // If the result is empty, reading a value throws
                        // CursorIndexOutOfBoundsException, which the catch below turns into a
                        // dialog.
                        cursor.moveToFirst();
                        try {
                            int dataIndex = cursor.getColumnIndex(dataColumn[0]);
                            filePath = dataIndex == -1 ? null : cursor.getString(dataIndex);
                            // Without a path, the content is streamed only when the provider
                            // exposes a display name; otherwise nothing happens and
                            // avatarUploading stays false.
                            if (filePath == null || filePath.isEmpty()) {
                                if (cursor.getColumnIndex(dataColumn[1]) != -1) {
                                    new AvatarDownloadTask().execute(uri);
                                    avatarUploading = true;
                                }
                            } else {
                                // A DATA value holding an http or https address is downloaded over
                                // the network instead of being decoded as a file.
                                if (filePath.startsWith("https://")
                                        || filePath.startsWith("http://")) {
                                    new AvatarDownloadTask().execute(Uri.parse(filePath));
                                    avatarUploading = true;
                                } else {
                                    try {
                                        // A plain local path is decoded and uploaded directly,
                                        // with no copy.
                                        onAvatarSelected(filePath);
                                    } catch (NullPointerException e) {
                                        CrayfishMessageDialog dialog = new CrayfishMessageDialog(this, "Oops!",
                                                "The app is in an illegal state. Please close it completely and retry.",
                                                "Okay");
                                        dialog.show();
                                    }
                                }
                            }
                        } catch (CursorIndexOutOfBoundsException e) {
                            CrayfishMessageDialog dialog = new CrayfishMessageDialog(this,
                                    "Can't Fetch Image",
                                    "Please Try Selecting Another Photo.", "Okay");
                            dialog.show();
                        } finally {
                            // Closing in finally releases the cursor on every path, including the
                            // caught exception.
                            cursor.close();
                        }

                    } else {
                        // With no cursor, the URI is streamed directly as a last attempt.
                        new AvatarDownloadTask().execute(uri);
                        avatarUploading = true;
                    }

                }
            }

        }

    }

    /**
     * Calls the avatar manager to upload a user selected avatar once it is selected and decoded.
     *
     * @param filePath The filepath to the media which contains the selected image.
     */
    private void onAvatarSelected(String filePath) {
        // BitmapUtils is asked for 300 by 300; a null result means the file could not be decoded.
        // The UI work is posted with runOnUiThread because the login callback also calls this
        // method.
        final Bitmap avatar = BitmapUtils
                .decodeFile(filePath, 300, 300);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (avatar != null) {
                    // The returned bitmap is shown at once while the upload continues, and the
                    // outcome arrives in uploadAvatarCallback. avatarUploading is set here because
                    // the local-path route has not set it.
                    Bitmap image = core.profileManager.uploadAvatar(avatar, uploadAvatarCallback);
                    avatarImage.setImageBitmap(image);
                    avatarUploading = true;
                } else {
                    CrayfishMessageDialog dialog = new CrayfishMessageDialog(
                            OnboardingActivity.this,
                            "Can't Upload Photo",
                            "Please Try Selecting Another Photo.", "Okay");
                    dialog.show();
                }
            }
        });
    }

    /**
     * Copies a picked image from a content URI or a web address into one temporary file, then
     * passes that path to onAvatarSelected. The result is true only if the copy completed.
     */
    private class AvatarDownloadTask extends AsyncTask<Uri, Long, Boolean> {

        /**
         * One fixed path in the app's data directory, so each download replaces the previous copy.
         */
        String filePath = CasinoApplication.sharedApplication.getApplicationInfo().dataDir
                + "/tempAvatar";

        @Override
        protected Boolean doInBackground(Uri... uris) {

            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean success = false;

            InputStream in = null;
            OutputStream out = null;

            try {

                Uri contentUri = uris[0];
                if (contentUri.toString().startsWith("content://")) {
                    in = getContentResolver().openInputStream(contentUri);
                } else {
                    in = new URL(contentUri.toString()).openStream();
                }

                // An existing temporary file is deleted first; if deletion fails, the IOException
                // aborts the copy and the task reports failure.
                File f = new File(filePath);
                if (f.exists()) {
                    if (!f.delete()) {
                        throw new IOException("Failed to remove old asset zip.");
                    }
                }

                out = new FileOutputStream(new File(filePath));

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] bytes = new byte[1024];
                int i;

                while ((i = in.read(bytes)) != -1) {
                    out.write(bytes, 0, i);
                }

                out.flush();
                out.close();
                in.close();

                // Reached only after the whole stream has been written and both streams closed.
                success = true;

            } catch (MalformedInputException e) {
                DebugLog.e(TAG, e.toString());
            } catch (IOException e) {
                DebugLog.e(TAG, e.toString());
            } finally {
                // Closes whichever stream was opened when the copy stopped early; a close error is
                // only logged.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    DebugLog.e(TAG, e.getMessage());
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the copied file is uploaded, after a login first if there is no profile
            // manager yet.
            if (result) {
                if (core.profileManager == null) {
                    loginUser(new RemoteClient.Callback<JSONObject>() {

                        @Override
                        public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                            onAvatarSelected(filePath);
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            // Clearing the flag lets a later continue press update the profile
                            // instead of waiting for an upload that will never finish.
                            avatarUploading = false;

                            CrayfishMessageDialog dialog = new CrayfishMessageDialog(
                                    OnboardingActivity.this,
                                    "Can't Upload Photo",
                                    "Oops.. Some error occurred. Please try again later.", "Okay");
                            dialog.show();
                        }

                    });
                } else {
                    onAvatarSelected(filePath);
                }
            } else {
                // The download failed, so the flag is cleared and submit is no longer deferred.
                avatarUploading = false;
                DebugLog.e(TAG, "Unable to download remote image.");
                CrayfishMessageDialog dialog = new CrayfishMessageDialog(OnboardingActivity.this,
                        "Can't Fetch Remote Image", "Please Try Selecting Another Photo.", "Okay");
                dialog.show();
            }
        }

    }

    /**
     * Receives the outcome of profileManager.uploadAvatar started in onAvatarSelected.
     */
    private RemoteClient.Callback<UploadHandle> uploadAvatarCallback
            = new RemoteClient.Callback<UploadHandle>() {

        @Override
        public void onSuccess(UploadHandle response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully updated avatar");
            avatarUploading = false;
            // Stored so any later updateProfile call sends type 3 with this file id.
            avatarFileId = response.fileId;
            // Continue was pressed during the upload, so the submission finishes here, with the
            // same empty-name check as submit.
            if (continueHit) {

                final String username = usernameEditText.getText().toString().trim();
                if (username.isEmpty()) {
                    Toast.makeText(OnboardingActivity.this, "Invalid Username", Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    // Calls the profile manager directly; it is non-null here because the upload
                    // itself was started through it.
                    core.profileManager.updateProfile(username, 3,
                            avatarFileId, updateProfileCallback);
                }

            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to upload avatar: " + failure.friendlyMessage);
            avatarUploading = false;
            // Cleared so a later upload does not submit automatically; the dialog is shown and the
            // indicator hidden only while the activity is in front.
            continueHit = false;
            if (isActivityShowing) {
                CrayfishMessageDialog dialog = new CrayfishMessageDialog(
                        OnboardingActivity.this,
                        "Can't Upload Photo",
                        "Please Try Selecting Another Photo.", "Okay");
                dialog.show();
                loadingIndicator.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Receives the result of every updateProfile call made from submit, updateProfile and the
     * upload callback.
     */
    private RemoteClient.Callback<LoginUser> updateProfileCallback
            = new RemoteClient.Callback<LoginUser>() {

        @Override
        public void onSuccess(final LoginUser response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully updated profile: " + response.toString());
            continueHit = false;
            // The current user is refreshed from the server's response before the main screen
            // opens.
            core.currentUser.updateFrom(response);
            core.metricsManager.pingEventOnce(R.string
                            .metrics_progress_onboarding_complete
            );
            launchMainActivity();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to update profile: " + failure.friendlyMessage);
            // On failure, the flag is cleared and the indicator hidden, and the server's friendly
            // message is shown so the user can press continue again.
            continueHit = false;
            loadingIndicator.setVisibility(View.GONE);
            Toast.makeText(OnboardingActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG)
                .show();
        }

    };

    /**
     * Maps the four bundled drawables to server ids 1 to 4; any other resource falls back to 1.
     */
    private Long getBundledAvatarId(int res) {
        switch (res) {
            case R.drawable.avatar_1:
                return 1L;
            case R.drawable.avatar_2:
                return 2L;
            case R.drawable.avatar_3:
                return 3L;
            case R.drawable.avatar_4:
                return 4L;
            default:
                return 1L;
        }
    }

    private void launchMainActivity() {
        Handler loadingHandler = new Handler();
        Runnable loadingRunnable = new Runnable() {

            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
            }
        };
        // The indicator is hidden 4000 ms later, while MainActivity starts.
        loadingHandler.postDelayed(loadingRunnable, 4000);
        Intent intent = new Intent(this, MainActivity.class);
        try {
            // The referrer goes to MainActivity as JSON; a conversion error is only logged and the
            // activity starts without it.
            if (referrer != null) {
                intent.putExtra("referred_by", referrer.convertToJSON().toString());
            }
        } catch (ModelException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        }
        startActivity(intent);
        // finish() closes this activity so it is not left beneath MainActivity.
        finish();
    }

}

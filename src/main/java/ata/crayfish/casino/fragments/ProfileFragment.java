/*
 * Shows one user's profile on two tabs: a wall of comments and an achievements view. onLoadView
 * builds the adapter and asks core.profileManager for the profile. getProfileCallback then stores
 * that profile, hands it to the adapter and requests the comments, which getCommentsCallback
 * appends to the list. Actions from the adapter and the dialogs (friend requests, reports,
 * blocking, moderator actions, username and status edits, avatar change) follow one pattern: show
 * profileLoadingIndicator, call a manager, and let a callback hide the indicator, invalidate the
 * cached profile and patch the local profile before refreshing the adapter. A new avatar comes
 * from the system picker and is either decoded from a local file or downloaded by
 * AvatarDownloadTask before upload, and most callbacks touch views only while isResumed() is true.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.ProfileAdapter;
import ata.crayfish.casino.dialogs.CustomReasonDialog;
import ata.crayfish.casino.dialogs.ItemsDialog;
import ata.crayfish.casino.dialogs.ModeratorDialog;
import ata.crayfish.casino.models.RewardAchievement;
import ata.crayfish.casino.utility.BitmapUtils;
import ata.crayfish.casino.utility.DeviceUtils;
import ata.crayfish.casino.widgets.AchievementView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.managers.ItemManager;
import ata.crayfish.managers.ModeratorManager;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.Comment;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.Item;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Profile;
import ata.crayfish.models.UploadHandle;
import ata.crayfish.models.packets.Gift;
import ata.crayfish.models.packets.PacketComments;

import com.google.common.collect.ImmutableMap;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements three listener interfaces so that the profile adapter, the item manager and the
 * moderator dialogs can call back into this fragment. The server state it shows is held in the
 * fields below and changed only by the callback objects.
 */
public class ProfileFragment extends BaseFragment implements
        ProfileAdapter.ProfileAdapterDelegate, ItemManager.GiftItemListener, ModeratorDialog.ModeratorDialogListener {

    /**
     * Picks which of the two containers selectTab makes visible: PROFILE shows the wall list and
     * ACHIEVEMENTS shows the achievement view.
     */
    public enum ProfileViewTab {
        PROFILE,
        ACHIEVEMENTS
    }

    private static final String TAG = ProfileFragment.class.getCanonicalName();
    /**
     * Request code for the image picker started in onChangeAvatar; onActivityResult ignores any
     * result that carries a different code.
     */
    private final int SELECT_PICTURE = 1;

    /**
     * Only the two-argument constructors set this. With the no-argument constructor it stays null,
     * selectTab then takes its else branch, and the achievements tab is shown first.
     */
    private ProfileViewTab selectedTab;

    private ImageView background;

    private ProgressBar profileLoadingIndicator;
    private ProgressBar achievementsLoadingIndicator;
    private View profileContainer;
    private View achievementsContainer;
    private StickyListHeadersListView profileList;
    private AchievementView achievementView;
    private TextView emptyView;
    private TabButton achievementButton;
    private TabButton profileButton;
    private ProfileAdapter profileAdapter;
    /**
     * Id of the user whose profile is shown. It stays -1 until a constructor or a saved state sets
     * it, and it is the key for item listeners, comment loading, cache invalidation and every
     * relationship request.
     */
    private Integer profileUserId = -1;
    private Profile profile;
    /**
     * True while a report request is waiting for its reply. onReportAvatar leaves out the report
     * entries while it is set, and the report callbacks clear it on success and on failure.
     */
    private boolean isReporting;

    // Comment properties.
    private Integer limit = null;
    /**
     * limit and offset are passed unchanged to getComments. Nothing in this class assigns either
     * of them, so both are always null when sent.
     */
    private Integer offset = null;

    /**
     * Handles the reply to the profile request made in onLoadView. On success it keeps the
     * profile, pushes it to the adapter and only then requests the comments, so comments are never
     * fetched before a profile arrives.
     */
    private RemoteClient.Callback<Profile> getProfileCallback = new RemoteClient.Callback<Profile>() {
        @Override
        public void onSuccess(Profile profile) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved user profile " + profile.toString());
            if (isResumed()) {
                ProfileFragment.this.profile = profile;
                profileAdapter.setProfile(profile);
                core.commentManager.getComments(profileUserId, limit, offset, getCommentsCallback);

                // The achievements spinner is hidden as soon as the profile arrives, whether or
                // not any achievements are added below.
                achievementsLoadingIndicator.setVisibility(View.GONE);

                // Another user's achievements are built from otherUserAchievements in the profile.
                // The current user's own achievements were already loaded from the local tech tree
                // in onCreateView.
                if (profileUserId != core.currentUser.getUserId()) {
                    loadAchievements(core.techTree.makeRewardAchievements(profile.otherUserAchievements));
                }
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve user profile " + failure.friendlyMessage);
            if (isResumed()) {
                achievementsLoadingIndicator.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getActivity(), getString(R.string.profile_failure), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    /**
     * Appends the fetched comments to the adapter. A null or empty array adds nothing, but the
     * profile spinner is still hidden.
     */
    private RemoteClient.Callback<PacketComments> getCommentsCallback = new RemoteClient.Callback<PacketComments>() {
        @Override
        public void onSuccess(PacketComments packetComments) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved comments.");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                if (packetComments.array != null && packetComments.array.size() > 0) {
                    profileAdapter.addObjects(packetComments.array);
                }
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve comments " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getActivity(), getString(R.string.profile_failure), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    /**
     * On success it drops the cached avatar for profileUserId so the next avatar load picks up the
     * new picture. onActivityResult and AvatarDownloadTask also call onFailure directly with a
     * locally built Failure when an image cannot be decoded or downloaded, which reuses the
     * spinner hiding and the toast.
     */
    private RemoteClient.Callback<UploadHandle> uploadAvatarCallback = new RemoteClient.Callback<UploadHandle>() {

        @Override
        public void onSuccess(UploadHandle uploadHandle) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully updated avatar");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                core.avatarManager.invalidateCache(profileUserId);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to upload avatar");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Failed to upload avatar; please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    };

    private RemoteClient.Callback<Void> reportAvatarCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void v) throws RemoteClient.FriendlyException {
            // The flag is cleared before the isResumed check so it resets even when the reply
            // arrives while the fragment is paused, which lets onReportAvatar offer reporting
            // again.
            isReporting = false;
            DebugLog.d(TAG, "Successfully reported photo");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "User photo reported.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            isReporting = false;
            DebugLog.e(TAG, "Failed to report photo: " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Failed to report photo.", Toast.LENGTH_LONG).show();
            }
        }
    };

    private RemoteClient.Callback<Void> reportWallPostCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void v) throws RemoteClient.FriendlyException {
            // Cleared outside the isResumed check for the same reason as in reportAvatarCallback.
            isReporting = false;
            DebugLog.d(TAG, "Successfully reported wall post");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Wall post reported.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            isReporting = false;
            DebugLog.e(TAG, "Failed to report wall post: " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Failed to report wall post.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Flips commentsBlocked locally instead of fetching the profile again, which matches the
     * negated value that onReportAvatar sends to blockUser. Blocking also resets a nonzero
     * relationship to 0, and the adapter is refreshed only in that case. For example,
     * commentsBlocked false and relationship 3 become true and 0.
     */
    private RemoteClient.Callback<Void> blockCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void v) throws RemoteClient.FriendlyException {
        // invalidates our cache
            core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
            profile.commentsBlocked = !profile.commentsBlocked;
            if(profile.commentsBlocked && profile.relationship != 0) {
                profile.relationship = 0;
                profileAdapter.setProfile(profile);
            }

            if(isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            if(isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(),
                        "Could not block user: " + failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * After a sent request the local relationship is set to 1 and the adapter redraws from the
     * patched profile, without fetching it again.
     */
    private RemoteClient.Callback<FollowerUpdate> sendRequestCallback = new RemoteClient.Callback<FollowerUpdate>() {
        @Override
        public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully sent friend request");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
                profile.relationship = 1;
                profileAdapter.setProfile(profile);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to send friend request: " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * A cancelled request returns the local relationship to 0 and leaves numFriend unchanged.
     */
    private RemoteClient.Callback<Void> cancelRequestCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void v) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully cancelled friend request");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
                profile.relationship = 0;
                profileAdapter.setProfile(profile);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to cancel request: " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shared by onUnfriend and by the confirmation in confirmUnfriend. It lowers numFriend by one
     * and sets relationship to 0, so the two changes together undo what acceptRequestCallback
     * applies.
     */
    private RemoteClient.Callback<Void> unfriendCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void v) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully unfriended user");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
                profile.numFriend--;
                profile.relationship = 0;
                profileAdapter.setProfile(profile);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to unfriend user: " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sets relationship to 3, which is the value onReportAvatar checks before offering UNFRIEND,
     * and adds one to numFriend.
     */
    private RemoteClient.Callback<FollowerUpdate> acceptRequestCallback = new RemoteClient.Callback<FollowerUpdate>() {
        @Override
        public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully accepted friend request");
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
                profile.relationship = 3;
                profile.numFriend++;
                profileAdapter.setProfile(profile);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to accept friend request: " + failure.friendlyMessage);
            if (isResumed()) {
                profileLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Android recreates fragments through the public no-argument constructor. profileUserId then
     * stays -1 until onCreate restores it from the saved state.
     */
    public ProfileFragment() {
    }
    public ProfileFragment(Integer profileUserId) {
        this(profileUserId, ProfileViewTab.PROFILE);
    }
    public ProfileFragment(Integer profileUserId, ProfileViewTab tab) {
        this.profileUserId = profileUserId;
        this.selectedTab = tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id written by onSaveInstanceState so that a recreated fragment shows the
        // same user.
        if(savedInstanceState != null) {
            this.profileUserId = savedInstanceState.getInt("profileUserId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        // Reads the id again, this time with the current user's id as the default. The default
        // argument reads core.currentUser, which the isLoggedIn check guards.
        if (savedInstanceState != null && core.isLoggedIn()) {
            profileUserId = savedInstanceState.getInt("profileUserId", core.currentUser.getUserId());
        }

        background = (ImageView)v.findViewById(R.id.iv_background);

        profileLoadingIndicator = (ProgressBar)v.findViewById(R.id.pb_profile_loading_indicator);
        achievementsLoadingIndicator = (ProgressBar)v.findViewById(R.id.pb_achievements_loading_indicator);
        profileContainer = v.findViewById(R.id.rl_profile_list_container);
        achievementsContainer = v.findViewById(R.id.rl_achievements_container);
        profileList = (StickyListHeadersListView)v.findViewById(R.id.lv_profile);
        achievementView = (AchievementView)v.findViewById(R.id.achievement_profile_view);
        // The achievement view takes the id here, so any restoring of profileUserId has to happen
        // above this line.
        achievementView.setUserId(profileUserId);
        emptyView = (TextView)v.findViewById(R.id.tv_no_achievements);
        achievementButton = (TabButton) v.findViewById(R.id.btn_profile);
        profileButton = (TabButton) v.findViewById(R.id.btn_wall);
        emptyView.setVisibility(View.VISIBLE);
        // selectedTab can be null after recreation, in which case the achievements tab is shown.
        selectTab(selectedTab);

        // On the user's own profile the achievements come from the local tech tree straight away.
        // Other users have to wait for getProfileCallback.
        if(core.currentUser.userId == profileUserId) {
            loadAchievements(core.techTree.getRewardAchievements());
            achievementsLoadingIndicator.setVisibility(View.GONE);
        }

        achievementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(ProfileViewTab.ACHIEVEMENTS);
                core.mediaManager.playClick();
        }});

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(ProfileViewTab.PROFILE);
                core.mediaManager.playClick();
        }});

        // Loading the full-screen background drawable can run out of memory. In that case the
        // background resource is cleared instead of letting the error crash the view.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch(OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        // The autofill flag exists only from API level 26 (O), hence the version check. It keeps
        // the list and all of its children out of autofill.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            profileList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        return v;
    }

    /**
     * The tab that is showing has its own button disabled, so only the other tab can be picked.
     */
    private void selectTab(ProfileViewTab tab) {
        if(tab == ProfileViewTab.PROFILE) {
            achievementsContainer.setVisibility(View.GONE);
            profileContainer.setVisibility(View.VISIBLE);
            achievementButton.setEnabled(true);
            profileButton.setEnabled(false);
        } else {
            achievementsContainer.setVisibility(View.VISIBLE);
            profileContainer.setVisibility(View.GONE);
            achievementButton.setEnabled(false);
            profileButton.setEnabled(true);
        }
    }

    /**
     * The adapter starts with an empty comment list and is filled later by getCommentsCallback.
     * When the user is not logged in nothing is built and no request is sent.
     */
    @Override
    public void onLoadView() {
        // Check that we are logged in, if we aren't logged in then there is no proper profile to show.
        if(core.isLoggedIn()) {
            profileAdapter = new ProfileAdapter(getActivity(), new ArrayList<Comment>(), this.profileUserId, this);
            profileList.setAdapter(profileAdapter);
            profileList.setVerticalScrollBarEnabled(false);
            profileList.setDividerHeight(0);
            profileList.setSelector(R.drawable.selector_chat_cell);
            // Drawing the list under the sticky header is turned on only when
            // DeviceUtils.getTotalMemory() exceeds 512*1024*1024 = 536,870,912.
            boolean shouldDraw = DeviceUtils.getTotalMemory() > 512 * 1024 * 1024;
            profileList.setDrawingListUnderStickyHeader(shouldDraw);

            // load the profile.
            core.profileManager.getProfile(core.currentUser.userId, profileUserId, false, getProfileCallback);
            // Registers for gift updates under profileUserId. onDestroy removes the listener with
            // the same key, so the id must not change between the two calls.
            core.itemManager.addItemListener(profileUserId, this);
        }
    }

    @Override
    public void onDestroy() {
        // Checks that the item manager is not null before removing the listener.
        if(core.itemManager != null) {
            core.itemManager.removeItemListener(profileUserId, this);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A new Bundle is created only if a null one is passed, so the put below cannot fail.
        if(outState == null) {
            outState = new Bundle();
        }
        outState.putInt("profileUserId", this.profileUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onChangeAvatar() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_PICTURE);
    }

    /**
     * The menu is built at run time, so the tapped index is mapped back through the same actions
     * list. Example: relationship 3, a user who can be reported, no report pending, not blocked
     * and not a moderator gives [UNFRIEND, REPORT_PHOTO, REPORT_PLAYER, BLOCK], and index 3 sends
     * a block. profileImageUrl is not read here.
     */
    @Override
    public void onReportAvatar(final int userId, String profileImageUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final List<ReportAction> actions = new ArrayList<ReportAction>();

        if (profile.relationship == 3) {
            actions.add(ReportAction.UNFRIEND);
        }

        if(core.profileManager.canReportUser(userId) && !isReporting) {
            actions.add(ReportAction.REPORT_PHOTO);
            actions.add(ReportAction.REPORT_PLAYER);
        }

        // Exactly one of BLOCK and UNBLOCK is offered, chosen from the current commentsBlocked
        // flag.
        if (profile.commentsBlocked) {
            actions.add(ReportAction.UNBLOCK);
        } else {
            actions.add(ReportAction.BLOCK);
        }

        if(core.isModerator){
            actions.add(ReportAction.DISABLE_IMAGE_UPLOAD);
            actions.add(ReportAction.DISABLE_MESSAGING);
        }

        List<String> actionsTexts = new ArrayList<String>();
        for (ReportAction action : actions) {
            actionsTexts.add(action.getText());
        }
        builder.setItems(actionsTexts.toArray(new String[actionsTexts.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReportAction action = actions.get(which);
                switch (action) {
                    case UNFRIEND:
                        confirmUnfriend(userId);
                        break;
                    case REPORT_PHOTO:
                        confirmReportPhoto(userId);
                        break;
                    case REPORT_PLAYER:
                        confirmReportUser(userId);
                        break;
                    // BLOCK and UNBLOCK share one request that sends the opposite of the current
                    // flag. blockCallback flips the local flag once the server has accepted it.
                    case BLOCK:
                    case UNBLOCK:
                        profileLoadingIndicator.setVisibility(View.VISIBLE);
                        core.profileManager.blockUser(userId, !profile.commentsBlocked, blockCallback);
                        break;
                    case DISABLE_IMAGE_UPLOAD:
                        showModeratorDialog(userId, ModeratorManager.ModeratorBehavior.DISABLE_UPLOAD_IMAGE);
                        break;
                    case DISABLE_MESSAGING:
                        showModeratorDialog(userId, ModeratorManager.ModeratorBehavior.DISABLE_MESSAGING);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the confirmation only if the post's author can be reported. Otherwise the tap does
     * nothing.
     */
    @Override
    public void onReportWallPost(final int targetUserId, final int authorUserId, final int commentId) {
        if (core.profileManager.canReportUser(authorUserId)) {
            confirmReportWallPost(targetUserId, authorUserId, commentId);
        }
    }

    private void confirmReportWallPost(final int targetUserId, final int authorUserId, final int id) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Report Wall Post?")
                .setMessage("Are you sure you want to report this wall post as inappropriate?");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Set before the request goes out so that a second report cannot be started from
                // onReportAvatar while this one is pending.
                isReporting = true;
                profileLoadingIndicator.setVisibility(View.VISIBLE);
                core.profileManager.reportWallPost(targetUserId, authorUserId, id, reportWallPostCallback);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    private void confirmReportPhoto(final int userId) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Report Photo?")
                .setMessage("Are you sure you want to report this player's photo?");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                isReporting = true;
                profileLoadingIndicator.setVisibility(View.VISIBLE);
                // The cached avatar is replaced with the bundled default right away, without
                // waiting for the report reply, so this user's reported picture stops showing from
                // the cache.
                core.profileManager.reportPhoto(userId, reportAvatarCallback);

                // Replace the cached avatar with the default one.
                Bitmap bitmap = ((BitmapDrawable) getActivity().getApplicationContext().getResources()
                        .getDrawable(R.drawable.avatar_1)).getBitmap();
                core.avatarManager.writeAvatarToCache(userId, bitmap);
             }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * Asks for confirmation before unfriending and then uses the same unfriendCallback as
     * onUnfriend.
     */
    private void confirmUnfriend(final int userId) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Unfriend Player?")
                .setMessage("Are you sure you want to unfriend this player?");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                isReporting = true;
                profileLoadingIndicator.setVisibility(View.VISIBLE);
                core.relationshipManager.unfriendUser(userId, unfriendCallback);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * A player report carries no moderator behavior. Passing null makes showModeratorDialog use
     * its fixed reason list, and onSendModeratorAction then sends reportUser.
     */
    private void confirmReportUser(final int userId) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Report Player?")
                .setMessage("Are you sure you want to report this player?");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showModeratorDialog(userId,null);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * Receives the chosen reason from the moderator or custom-reason dialog and picks the request
     * from action: disable messaging, disable image upload, or a plain user report when action is
     * null. Unlike most callbacks here, the moderator ones hide the spinner before the isResumed
     * check.
     */
    @Override
    public void onSendModeratorAction(int userId, String reason, ModeratorManager.ModeratorBehavior action) {
        Log.i(TAG, "Send moderator action to " + userId +  ": " + reason);
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        if(action==ModeratorManager.ModeratorBehavior.DISABLE_MESSAGING)
            core.moderatorManager.disableMessaging(userId, reason, new RemoteClient.Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), "Messaging disabled.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        else if(action==ModeratorManager.ModeratorBehavior.DISABLE_UPLOAD_IMAGE)
            core.moderatorManager.disableUploadImage(userId, reason, new RemoteClient.Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), "Image uploading disabled.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        else if(action==null) {
            // Stays true until reportUser replies, which hides the report entries in
            // onReportAvatar in the meantime.
            isReporting = true;
            core.profileManager.reportUser(userId, reason, new RemoteClient.Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
                    isReporting = false;
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), "User Reported", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    isReporting = false;
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onCustomButton(int userId, ModeratorManager.ModeratorBehavior behaviorType) {
        // This fragment is passed to the custom-reason dialog as its listener, and the dialog is
        // shown through the activity's support fragment manager.
        CustomReasonDialog dialog = new CustomReasonDialog(behaviorType, userId, this);
        dialog.show(getActivity().getSupportFragmentManager(), "CustomReasonDialog");
    }

    /**
     * With a behavior, the quick reasons are fetched from the moderator manager as a map, and the
     * spinner stays visible until they arrive. Without one, four fixed reasons are used at once,
     * each with a key equal to its text.
     */
    private void showModeratorDialog(final int userId, final ModeratorManager.ModeratorBehavior action){
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        if(action!=null)
            core.moderatorManager.getQuickMessages(action, new RemoteClient.Callback<ImmutableMap<String, String>>() {
                @Override
                public void onSuccess(ImmutableMap<String, String> stringStringHashMap) throws RemoteClient.FriendlyException {
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        new ModeratorDialog(stringStringHashMap, action, userId, ProfileFragment.this).show(getActivity().getSupportFragmentManager(),"ModeratorDialog");
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    profileLoadingIndicator.setVisibility(View.GONE);
                    if (isResumed()) {
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        else{
            profileLoadingIndicator.setVisibility(View.GONE);
            HashMap<String, String> messages = new HashMap<String, String>();
            messages.put("Harassing Users","Harassing Users");
            messages.put("Indecent Conduct","Indecent Conduct");
            messages.put("Posting of Personal Info","Posting of Personal Info");
            messages.put("Spam","Spam");
            // Copied into an ImmutableMap so that both branches pass ModeratorDialog the same map
            // type.
            new ModeratorDialog(ImmutableMap.copyOf(messages), action, userId, this).show(getActivity().getSupportFragmentManager(),"ModeratorDialog");
        }

    }

    /**
     * Joins the game only when the hosting activity is a MainActivity. In any other host the tap
     * is ignored.
     */
    @Override
    public void onJoinGame(int activityType, int activitySubType, int activityId) {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).joinGame(GameActivity.createActivity(activityType, activitySubType, activityId));
        }
    }

    @Override
    public void onSendRequest() {
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.relationshipManager.sendFriendRequest(profileUserId, sendRequestCallback);
    }

    @Override
    public void onCancelRequest() {
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.relationshipManager.cancelFriendRequest(profileUserId, cancelRequestCallback);
    }

    @Override
    public void onUnfriend() {
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.relationshipManager.unfriendUser(profileUserId, unfriendCallback);
    }

    @Override
    public void onSendMessage() {
        ((MainActivity) getActivity()).showConversation(profileUserId);
    }

    /**
     * An incoming request is accepted by sending a friend request back to the same user.
     * acceptRequestCallback then sets the relationship to 3.
     */
    @Override
    public void onAcceptRequest() {
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.relationshipManager.sendFriendRequest(profileUserId, acceptRequestCallback);
    }

    /**
     * Only a post to the wall being shown gets a listener that appends the new comment to this
     * list. Posts to other walls pass null, so nothing here changes.
     */
    @Override
    public void onPostToWall(final int userId, String username) {
        // open input to post to wall.
        if(getActivity() instanceof MainActivity) {
            if(userId == profileUserId) {
                ((MainActivity) getActivity()).showWallPostInput(userId, username, new WallPostFragment.WallPostListener() {
                    @Override
                    public void onPostSucceeded(Comment comment) {
                        // only add to list if resumed.
                        if (isResumed()) {
                            profileAdapter.add(comment);
                        }
                    }
                });
            } else {
                ((MainActivity) getActivity()).showWallPostInput(userId, username, null);
            }
        }
    }

    @Override
    public void onShowItemDialog(int userId, String name) {
        Utility.showDialog(new ItemsDialog(getActivity(), userId, name), getActivity());
    }

    /**
     * Keeps the local bank figures in step after a gift. The cached profile is invalidated before
     * the null checks, so it is dropped even when the item is unknown or the profile has not
     * loaded yet. Example on the user's own profile: an item with pointsCost 50, cost 0, type 1
     * and balanceGift 100 takes 50 points and adds 100 to balance, and the adapter is refreshed.
     */
    @Override
    public void onGiftUpdated(final int userId, Gift gift) {
        Item item = core.techTree.getItem(gift.id);
        // get fresh bank data.
        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);

        if (item == null || profile == null) {
            return;
        }

        boolean shouldNotifyDatasetChanged = false;
        if (profileUserId == core.currentUser.userId) {
            core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
            // subtract item cost.
            BankAccount bankAccount = profile.profileBankAccount;
            bankAccount.points -= item.pointsCost;
            bankAccount.balance -= item.cost;
            // A gift that is free in both points and balance does not trigger a refresh by itself.
            if (item.pointsCost != 0 || item.cost != 0) {
                shouldNotifyDatasetChanged = true;
            }
        }

        // items of type 1 add their balance gift.
        if (item.type == 1) {
            core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
            profile.profileBankAccount.balance += item.balanceGift;
            shouldNotifyDatasetChanged = true;
        }

        // The refresh is posted with runOnUiThread because the adapter has to be changed on the UI
        // thread, and it is skipped when the fragment is not resumed.
        if (shouldNotifyDatasetChanged && isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    profileAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * An empty or null name only shows a toast. An unchanged name only refreshes the adapter, with
     * no request sent. On success the shown name is taken from the server's reply and
     * core.currentUser is updated from it as well.
     */
    @Override
    public void onChangeUsername(String username, String newUsername) {
        if(newUsername == null || newUsername.isEmpty()) {
            if(isResumed()) {
                Toast.makeText(getActivity(), "Username cannot be empty.", Toast.LENGTH_LONG).show();
            }
        } else if(username.equals(newUsername)) {
            profileAdapter.notifyDataSetChanged();
        } else {
            // Show loading
            profileLoadingIndicator.setVisibility(View.VISIBLE);
            // Perform the actual network request.
            core.profileManager.updateProfile(newUsername, null, null, new RemoteClient.Callback<LoginUser>() {
                @Override
                public void onSuccess(LoginUser loginUser) throws RemoteClient.FriendlyException {
                    DebugLog.d(TAG, "Successfully updated username: " + loginUser.toString());
                    if (isResumed()) {
                        // hide loading indicators
                        profileLoadingIndicator.setVisibility(View.GONE);
                        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
                        profile.username = loginUser.username;
                        profileAdapter.notifyDataSetChanged();
                        // update the core user.
                        core.currentUser.updateFrom(loginUser);
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    DebugLog.e(TAG, "Failed to update username: " + failure.friendlyMessage);
                    if (isResumed()) {
                        // hide loading indicators
                        profileLoadingIndicator.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onChangeStatus(String status, String newStatus) {
        // The null-aware comparison treats two nulls as equal. Example: status "hi" with newStatus
        // null is seen as a change, so a request is sent with null.
        if ((status == null && newStatus == null) ||
                (status != null && status.equals(newStatus))) {
            profileAdapter.notifyDataSetChanged();
        } else {
            // Show loading
            profileLoadingIndicator.setVisibility(View.VISIBLE);

            // Perform the actual network request.
            core.profileManager.updateStatusMessage(newStatus, new RemoteClient.Callback<String>() {
                @Override
                public void onSuccess(String statusMessage) throws RemoteClient.FriendlyException {
                    DebugLog.d(TAG, "Successfully updated status: " + statusMessage);
                    if (isResumed()) {
                        // hide loading indicators
                        profileLoadingIndicator.setVisibility(View.GONE);
                        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
                        // The status shown is the one the server returns, not the text that was
                        // entered.
                        profile.statusMessage = statusMessage;
                        profileAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    DebugLog.e(TAG, "Failed to update status: " + failure.friendlyMessage);
                    if (isResumed()) {
                        // hide loading indicators
                        profileLoadingIndicator.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * A comment created for a gift is appended straight to the wall list.
     */
    @Override
    public void onGiftCommentCreated(Comment comment) {
        profileAdapter.add(comment);
    }

    /**
     * Works out where the picked image lives. A local file path from the DATA column is decoded
     * with 300, 300 bounds and uploaded here. An http or https path replaces uri and is
     * downloaded. When the query gives no usable path, the original content uri is kept and handed
     * to AvatarDownloadTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;

        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE) {
            // A picker result with no data or no uri ends here without a toast.
            if (data == null || data.getData() == null) {
                return;
            }
            Cursor cursor = null;
            try {
                uri = data.getData();
                final String[] projection = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME
                };
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(projection[0]);
                    String filePath = dataIndex == -1 ? null : cursor.getString(dataIndex);
                    if (filePath != null && !filePath.isEmpty()) {
                        if (filePath.startsWith("https://") || filePath.startsWith("http://")) {
                            // Upload a remote file. (this is from an external URI)
                            uri = Uri.parse(filePath);
                        } else {
                            // Upload this local file.
                            uri = null;
                            profileLoadingIndicator.setVisibility(View.VISIBLE);
                            Bitmap bitmap = BitmapUtils.decodeFile(filePath, 300, 300);
                            if (bitmap != null) {
                                core.profileManager.uploadAvatar(bitmap, uploadAvatarCallback);
                            } else {
                                uploadAvatarCallback.onFailure(new RemoteClient.Failure("Failed to fetch remote image."));
                            }
                        }
                    } else {
                        int fieldIndex = cursor.getColumnIndex(projection[1]);
                        if (fieldIndex < -1) {
                            uri = null;
                        }
                    }
                }
                // This also runs when the cursor is null or empty, because uri still holds the
                // picker's own uri.
                if (uri != null) {
                    // Download the file externally.
                    new AvatarDownloadTask().execute(uri);
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Unable to upload photo", Toast.LENGTH_LONG).show();
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * Copies a remote or content image into a private temporary file, then decodes and uploads it.
     * It shows the profile spinner before starting, and every failure ends in uploadAvatarCallback
     * so the spinner is hidden and a toast is shown.
     */
    private class AvatarDownloadTask extends AsyncTask<Uri, Long, Boolean> {

        /**
         * One fixed path in the app's data directory, so each download replaces the last one.
         */
        String filePath = CasinoApplication.sharedApplication.getApplicationInfo().dataDir
                + "/tempAvatar";

        @Override
        protected void onPreExecute() {
            profileLoadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            final int maxBufferSize = 1024;
            boolean success = true;

            // Lowers the priority of the thread doing the copy so that it competes less with UI
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            InputStream input = null;
            OutputStream output = null;
            File oldFile = null;
            try {
                Uri uri = params[0];
                if (uri.toString().startsWith("content://")) {
                    input = getActivity().getContentResolver().openInputStream(uri);
                } else {
                    input = new URL(uri.toString()).openStream();
                }
                oldFile = new File(filePath);
                // An existing temp file is deleted first. If it cannot be deleted, an IOException
                // is thrown and the task returns false.
                if (oldFile.exists() && !oldFile.delete()) {
                    throw new IOException("Failed to remove old asset zip.");
                }
                output = new FileOutputStream(oldFile);

                // Copies in 1024-byte chunks until read() returns -1 at the end of the stream.
                byte[] data = new byte[maxBufferSize];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } catch (MalformedInputException e) {
                DebugLog.e(TAG, e.toString());
                success = false;
            } catch (IOException e) {
                DebugLog.e(TAG, e.toString());
                success = false;
            } finally {
                // Both streams are closed whatever the outcome. An error while closing is only
                // logged and does not change the result.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    DebugLog.e(TAG, e.getMessage());
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The downloaded file is decoded with the same 300, 300 bounds as a local pick. Both a
            // failed download and a failed decode go through uploadAvatarCallback.onFailure, so
            // the user sees the same toast either way.
            if (success) {
                Bitmap bitmap = BitmapUtils.decodeFile(filePath, 300, 300);
                if (bitmap != null) {
                    core.profileManager.uploadAvatar(bitmap, uploadAvatarCallback);
                } else {
                    uploadAvatarCallback.onFailure(new RemoteClient.Failure("Failed to fetch remote image."));
                }
            } else {
                uploadAvatarCallback.onFailure(new RemoteClient.Failure("Failed to fetch remote image."));
            }
        }
    }

    /**
     * An empty list returns early, so achievementView is only called when there is at least one
     * achievement to add.
     */
    private void loadAchievements(List<RewardAchievement> achievements) {
        if(achievements.size() == 0) {
            return;
        }
        achievementView.addAchievements(achievements);
    }
}

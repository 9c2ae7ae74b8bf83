/*
 * Turns the app's server login and later server responses into shared in-memory game state, and
 * builds the service managers that the screens use. onCreate wraps the inherited remote and
 * session clients, creates the managers on the wrapped session client, then sets up assets, media,
 * the native library and log forwarding. processLoginPacket fills currentUser, freebie, sale,
 * tournaments and promos from the login JSON, starts chat and notice polling, and registers hooks
 * keyed by JSON field names so later responses update the same objects. Polling start and pause
 * are passed on to every NavBar registered through registerNavBar.
 */
package ata.crayfish.casino;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import ata.apekit.media.MediaManager;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractDbHelper;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.CrayfishClient;
import ata.crayfish.casino.managers.AchievementManager;
import ata.crayfish.casino.managers.AssetManager;
import ata.crayfish.casino.managers.BonusManager;
import ata.crayfish.casino.managers.BundleManager;
import ata.crayfish.casino.managers.ChatManager;
import ata.crayfish.casino.managers.CrayfishAndroidStoreManager;
import ata.crayfish.casino.managers.GroupManager;
import ata.crayfish.casino.managers.LeaderboardManager;
import ata.crayfish.casino.managers.LinkManager;
import ata.crayfish.casino.managers.NoticeManager;
import ata.crayfish.casino.managers.PromoManager;
import ata.crayfish.casino.managers.ReferralManager;
import ata.crayfish.casino.managers.RewardInboxManager;
import ata.crayfish.casino.managers.RewardManager;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.managers.VideoAdManager;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.Promo;
import ata.crayfish.casino.models.Referral;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.TechTree;
import ata.crayfish.casino.models.UserGroupInfo;
import ata.crayfish.casino.models.WheelGameUpdate;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.managers.ModeratorManager;
import ata.crayfish.managers.ProfileManager;
import ata.crayfish.managers.RelationshipManager;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.Freebie;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UserAchievement;
import ata.crayfish.utility.ActivityUtils;
import ata.helpfish.Helpfish;
import ata.kollage.Kollage;

import com.facebook.AccessToken;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CasinoApplication extends CrayfishApplication {

	private static final String TAG = CasinoApplication.class.getName();
	/**
	 * Assigned in onCreate, so it stays null until the Application object has been created.
	 */
	public static CasinoApplication sharedApplication = null;
	public String realm;

	public NoticeManager noticeManager;
	public AchievementManager achievementManager;

	public CrayfishAndroidStoreManager androidStoreManager;
	public SlotsManager slotsManager;
	public BonusManager bonusManager;
	public PromoManager promoManager;
	public RelationshipManager relationshipManager;
	public ChatManager chatManager;
    public RewardManager rewardManager;
	public LinkManager linkManager;
	public ReferralManager referralManager;
	public LeaderboardManager leaderboardManager;
	public ProfileManager profileManager;
	public RewardInboxManager rewardInboxManager;
	public AssetManager assetManager;
	public GroupManager groupManager;
	public MediaManager mediaManager;
	public BundleManager bundleManager;
	public VideoAdManager videoAdManager;

	/**
	 * Achievement id that processLoginPacket looks for in the login achievements to set
	 * isModerator.
	 */
	private static final int MODERATOR_ACHIEVEMENT_ID = 273;
	public boolean isModerator;
	public ModeratorManager moderatorManager;

	public TechTree techTree = null;
	/**
	 * Final and created with the application, so the response hooks and the store manager, which
	 * is handed currentUser, all keep pointing at these same objects; updates change them in
	 * place.
	 */
	public final Freebie freebie = new Freebie();
	public final LoginUser currentUser = new LoginUser();

	public Referral referral;
	public Sale sale;
	public WheelGameUpdate bonusGame;
	public ImmutableList<SlotTournament> slotTournaments;

	public GameActivity currentLocalActivity;

	public boolean firstLogin = false;

	/**
	 * NavBars told about polling changes by startPolling and pausePolling; a HashSet, so
	 * registering the same bar twice has no effect.
	 */
	private Set<NavBar> loadedNavBars = new HashSet<NavBar>();

	/**
	 * Reads the raw techtree resource as one string, parses it as JSON and builds the TechTree
	 * model from it; a parse or read failure is rethrown as a FriendlyException carrying a
	 * localized message.
	 */
	@Override
	protected TechTree createTechTree(Resources resources)
			throws RemoteClient.FriendlyException {
		InputStream techTreeFile = resources.openRawResource(R.raw.techtree);

		try {
			String techTreeString = CharStreams.toString(new InputStreamReader(techTreeFile));

			JSONObject tree = new JSONObject(techTreeString);

			return Model.create(TechTree.class, tree);
		}
		catch (JSONException e) {
			throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_tech_tree_read),
					e);
		}
		catch (IOException e) {
			throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_tech_tree_read),
					e);
		}
	}

	/**
	 * Supplies no database helper; the tech tree here comes only from the raw resource.
	 */
	@Override
	protected AbstractDbHelper createTechTreeDb() throws RemoteClient.FriendlyException {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CasinoApplication.sharedApplication = this;
		// Wraps the clients the superclass set up, so this has to come after super.onCreate; the
		// managers below are then built on the wrapped session client.
		remoteClient = new CrayfishClient(getURLKey(), remoteClient);
		sessionClient = new CrayfishClient(getURLKey(), sessionClient);
		setupManagersInternal(sessionClient);
		// Uses the remote and media clients rather than the session client, and must exist before
		// MediaManager, which is given it.
		assetManager = new AssetManager(remoteClient, mediaRemoteClient, getString(R.string.media_prefix));

		// Given a bank account before any login, so pausePolling and bank_hook can read the
		// balance without a null check.
		currentUser.bankAccount = new BankAccount();

		// The native library is loaded before the Kollage call that follows.
		System.loadLibrary("kollage");
		Kollage.provideAssets(getAssets());
		mediaManager = new MediaManager(this, assetManager);
		mediaManager.loadInitialBanks();

		//forward debug logs to the android log
		Log.setUp(new Log.Logger() {
			@Override
			public void print(int priority, String tag, String message) {
				android.util.Log.d(tag, message);
			}
		});
	}

	@Override
	protected void setupManagersInternal(Client client) {
		super.setupManagersInternal(client);
		this.noticeManager = new NoticeManager(client);
		this.slotsManager = new SlotsManager(client, this);
		this.bonusManager = new BonusManager(client);
		this.chatManager = new ChatManager(client);
		this.rewardManager = new RewardManager(client);
		this.linkManager = new LinkManager(client);
		this.referralManager = new ReferralManager(client);
		this.leaderboardManager = new LeaderboardManager(client);
		this.moderatorManager = new ModeratorManager(client);
		this.promoManager = new PromoManager(client);
		this.relationshipManager = new RelationshipManager(client);
		this.profileManager = new ProfileManager(client);
		this.achievementManager = new AchievementManager(client);
		this.rewardInboxManager = new RewardInboxManager(client);
		this.groupManager = new GroupManager(client);
		this.androidStoreManager = new CrayfishAndroidStoreManager(client, this.currentUser, this);
		this.bundleManager = new BundleManager(client);
		this.videoAdManager = new VideoAdManager(client);
		// Also stored in the superclass field, so superclass code and this class share one store
		// manager instance.
		super.androidStoreManager = this.androidStoreManager;
	}

	/**
	 * Stops chat and notice polling before the superclass restart; the null checks cover a restart
	 * that comes before the managers have been created.
	 */
	@Override
	public void restart() {
		if (chatManager != null) {
			chatManager.pausePoll();
		}
		if (noticeManager != null) {
			noticeManager.pausePoll();
		}
		super.restart();
	}

	@Override
	public void startPolling() {
		super.startPolling();
		if (isLoggedIn()) {
			chatManager.resumePoll(chat_ping_rate);
			noticeManager.resumePoll(notices_ping_rate);
		}
		for (NavBar navBar : loadedNavBars) {
			navBar.onPollingResumed();
		}
	}

	/**
	 * Each poller is paused only if it is polling; after the NavBars and the superclass are
	 * paused, a broadcast carries the freebie maximum, the bank balance and the seconds until the
	 * freebie is full.
	 */
	@Override
	public void pausePolling() {
		if (noticeManager != null && noticeManager.isPolling()) {
			noticeManager.pausePoll();
		}
		if (chatManager != null && chatManager.isPolling()) {
			chatManager.pausePoll();
		}
		for (NavBar navBar : loadedNavBars) {
			navBar.onPollingPaused();
		}
		super.pausePolling();

		Intent intent = new Intent("ata.squid.SCHEDULE_REGEN_NOTIFICATION");
		// Limits the broadcast to receivers in this app's own package.
		intent.setPackage(getPackageName());
		if (freebie != null && currentUser != null) {
			intent.putExtra("regen", freebie.nextFreebieMaxAmount);
			intent.putExtra("balance", currentUser.bankAccount.balance);
			intent.putExtra("schedule", freebie.getSecondsUntilFull());
			sendBroadcast(intent);
		}
	}

	/**
	 * Fills the invite text with facebookConnectReward, formatted by Utility.formatDecimal.
	 */
	public String getInviteMessage() {
		return String.format(
				getResources().getString(R.string.friend_invite_message),
				Utility.formatDecimal(facebookConnectReward, true));
	}

	@Override
	public void launchLoginActivity(Activity fromActivity) {
		Intent intent = new Intent(fromActivity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		fromActivity.startActivity(intent);
	}

	/**
	 * When a Facebook token is present and not expired, the params are copied into a new Bundle
	 * with the token added, so the caller's Bundle stays unchanged; otherwise the params pass
	 * through as given.
	 */
	@Override
	public synchronized boolean setupApplication(final String url,
			Bundle params, final RemoteClient.Callback<JSONObject> callback) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken != null && !accessToken.isExpired()) {
			final Bundle tokenParams = new Bundle();
			tokenParams.putAll(params);
			tokenParams.putString("facebook_access_token", accessToken.getToken());
			params = tokenParams;
		}

		return super.setupApplication(url, params, callback);
	}

	@Override
	public String getURLKey() {
		return getString(R.string.url_key);
	}

	/**
	 * Reads the float stored in the dpi dimension resource, resolving references on the way.
	 */
	public float getAssetDPI() {
		TypedValue typedValue = new TypedValue();
		getApplicationContext().getResources().getValue(R.dimen.dpi,
				typedValue, true);
		return typedValue.getFloat();
	}

	/**
	 * Same as getAssetDPI but reads the unscaled_dpi dimension resource.
	 */
	public float getUnscaledDPI() {
		TypedValue typedValue = new TypedValue();
		getApplicationContext().getResources().getValue(
				R.dimen.unscaled_dpi, typedValue, true);
		return typedValue.getFloat();
	}

	/**
	 * Everything after the superclass call runs only when the response has an access_token.
	 * Missing user, bank_account, group limits, freebie fields, membership_expire_time or
	 * user_achievements fail the login with a FriendlyException; missing sale, bonus_game,
	 * slot_tournaments, promos or store_promo leave null, and a missing happy_period_multiplier
	 * leaves 2.
	 */
	@Override
	public void processLoginPacket(JSONObject response)
			throws RemoteClient.FriendlyException {
		super.processLoginPacket(response);

		if (response.has("access_token")) {

			JSONObject user;
			try {
				user = response.getJSONObject("user");
				// Helpfish and Crashlytics are set up with the userId, so they have to follow this
				// update of currentUser.
				currentUser.updateFrom(Model.create(LoginUser.class, user), false);
				currentUser.updateBankAccount(Model.create(BankAccount.class, response.getJSONObject("bank_account")));
				Helpfish.init(this, getString(R.string.helpfish_endpoint),
						getString(R.string.helpfish_product_token),
						currentUser.userId,
						response.getString("access_token"));
				FirebaseCrashlytics.getInstance().setCustomKey("user_id", currentUser.userId);

				// A local "Your Game" activity is built from the top-level response only when both
				// activity fields are non-null; its known users list holds just the current user.
				// Otherwise any earlier activity is cleared.
				if (!response.isNull("activity_id") && !response.isNull("activity_sub_type")) {
					GameActivity activity = Model.create(GameActivity.class, response);
					activity.source = 3;

					activity.data = new GameActivity.ActivityData();
					activity.data.startTime = 0;
					activity.data.source = 0;
					activity.data.title = "Your Game";

					activity.data.details = new GameActivity.ActivityDetails();
					List<Integer> knownUserList = new ArrayList<Integer>();
					knownUserList.add(currentUser.userId);
					activity.data.details.known_users = ImmutableList.copyOf(knownUserList);

					currentUser.currentActivity = activity;
				}
				else {
					currentUser.currentActivity = null;
				}
			}
			catch (JSONException e) {
				throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
			}

			// Copies the tech tree loaded by the superclass into this class's typed field.
			techTree = (TechTree)super.techTree;
			// Polling starts only once the user and bank account have been filled in above.
			chatManager.resumePoll(chat_ping_rate);
			noticeManager.resumePoll(notices_ping_rate);

			try {
				groupManager.setGroupCreatePointCost(response.getLong("group_create_cost_points"));
				groupManager.setGroupNameMaxLength(response.getInt("group_name_max_length"));
                groupManager.setGroupDescriptionMaxLength(response.getInt("group_description_max_length"));
			}
			catch (JSONException e) {
				throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
			}

			try {
				freebie.updateFromJson(response);
			}
			catch (JSONException e) {
				throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
			}

			try {
				currentUser.updateMembership(response.getInt("membership_expire_time"));
				if (response.has("happy_period") && !response.isNull("happy_period")) {
					currentUser.updateHappyPeriod(Model.create(HappyPeriod.class, response.getJSONObject("happy_period")));
				}
			}
			catch (JSONException e) {
				throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
			}

			referral = Model.create(Referral.class, response);

			try {
				// A response without a sale object leaves sale null instead of failing the login.
				sale = Model.create(Sale.class, response.getJSONObject("sale")).run();
			} catch (JSONException e) {
				sale = null;
			}

			try {
				// Reset before the scan so a true value from an earlier login does not carry over;
				// the loop stops at the first matching achievement.
				isModerator = false;
				List<UserAchievement> achievements = JSONObjects.buildList(response.getJSONArray("user_achievements"), UserAchievement.class);
				currentUser.updateUserAchievements(achievements);

				for (UserAchievement achievement : achievements) {
					if (achievement.id == MODERATOR_ACHIEVEMENT_ID) {
						isModerator = true;
						break;
					}
				}

			} catch (JSONException e) {
				throw new RemoteClient.FriendlyException("Could not check moderator achievement.");
			}

			try {
				bonusGame = Model.create(WheelGameUpdate.class, response.getJSONObject("bonus_game"));
			} catch (JSONException e) {
				bonusGame = null;
			}

			try {
				slotTournaments = JSONObjects.buildImmutableList(response.getJSONArray("slot_tournaments"), SlotTournament.class);
			} catch (JSONException e) {
				slotTournaments = null;
			}

			try {
				promoManager.loginPromos = JSONObjects.buildImmutableList(response.getJSONArray("promos"), Promo.class);
			} catch (JSONException e) {
				promoManager.loginPromos = null;
			}

			try {
				CrayfishProduct promoProduct = Model.create(CrayfishProduct.class, response.getJSONObject("store_promo")).run();
				androidStoreManager.updateCachedPromoProduct(promoProduct);
			} catch (JSONException e) {
				androidStoreManager.updateCachedPromoProduct(null);
			}

			try {
				// Static, so the value is shared by every HappyPeriod; it falls back to 2 when the
				// field is missing.
				HappyPeriod.defaultMultiplier = response.getInt("happy_period_multiplier");
			} catch (JSONException e) {
				HappyPeriod.defaultMultiplier = 2;
			}

			// Each hook is keyed by a response field name; regen_hook covers four freebie keys and
			// user_achievements_hook covers both achievement keys.
			ResponseHooks.register("bank_account", bank_hook);
			ResponseHooks.register("next_freebie_collect_time", regen_hook);
			ResponseHooks.register("next_freebie_start_time", regen_hook);
			ResponseHooks.register("next_freebie_max_amount", regen_hook);
			ResponseHooks.register("next_freebie_max_time", regen_hook);
			ResponseHooks.register("membership_expire_time", membership_hook);
			ResponseHooks.register("user", user_hook);
			ResponseHooks.register("user_achievements", user_achievements_hook);
			ResponseHooks.register("user_group_info", group_info_hook);
			ResponseHooks.register("happy_period", happy_period_hook);
			ResponseHooks.register("user_progress_achievements", user_achievements_hook);
		}
	}


	/**
	 * A tournament that has started and not yet ended for this machine, or null.
	 */
	public SlotTournament getActiveTournament(int slotMachineId) {
		return getTournament(slotMachineId, false);
	}

	/**
	 * Returns the first tournament in list order for this machine whose end is not past and which
	 * has started, or may still be upcoming when canBeUpcoming is true. Example: at server time
	 * 100, a tournament from 150 to 200 gives null with false but is returned with true; a null
	 * list gives null.
	 */
	public SlotTournament getTournament(int slotMachineId, boolean canBeUpcoming) {
		if (slotTournaments == null) {
			return null;
		}

		for (SlotTournament tournament : slotTournaments) {
			if (tournament.slotMachineId == slotMachineId
					&& tournament.endDate >= getCurrentServerTime()
					&& (tournament.startDate <= getCurrentServerTime() || canBeUpcoming)) {
				return tournament;
			}
		}
		return null;
	}

	/**
	 * Reads balance and points from the hook payload; a missing key throws JSONException to the
	 * caller of the hook.
	 */
	ResponseHooks.Hook bank_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			currentUser.bankAccount.updateBalance(response.getLong("balance"));
			currentUser.bankAccount.updatePoints(response.getLong("points"));
		}

		@Override
		public String friendlyName() {
			return "Bank Account";
		}
	};

	/**
	 * Passes the payload to freebie.updateFromJson, the same update used at login.
	 */
	ResponseHooks.Hook regen_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			freebie.updateFromJson(response);
		}
		@Override
		public String friendlyName() {
			return "Chip Regen";
		}
	};

	/**
	 * Uses the one-argument updateFrom, not the two-argument form used at login; a ModelException
	 * is logged and dropped.
	 */
	ResponseHooks.Hook user_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			try {
				currentUser.updateFrom(Model.create(LoginUser.class, response));
			} catch (ModelException exception) {
				DebugLog.d(TAG, "Unable to update user: " + exception.friendlyMessage);
			}
		}

		@Override
		public String friendlyName() {
			return "Level Progress";
		}
	};

	/**
	 * Reads both achievement arrays whichever key triggered it; a missing array raises
	 * JSONException to the caller, since only ModelException is caught here.
	 */
	ResponseHooks.Hook user_achievements_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			try {
				List<UserAchievement> achievements = JSONObjects.buildList(response.getJSONArray("user_achievements"), UserAchievement.class);
				List<UserAchievement> achievementsProgress = JSONObjects.buildList(response.getJSONArray("user_progress_achievements"), UserAchievement.class);
				currentUser.updateUserAchievements(achievements);
				currentUser.updateUserAchievements(achievementsProgress);
			} catch (ModelException exception) {
				DebugLog.d(TAG, "Unable to update user: " + exception.friendlyMessage);
			}
		}

		@Override
		public String friendlyName() {
			return "User Achievements";
		}
	};

	/**
	 * Unlike the other hooks, a JSONException here is logged and dropped instead of being thrown.
	 */
	ResponseHooks.Hook membership_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			try {
				currentUser.updateMembership(response.getInt("membership_expire_time"));
			} catch (JSONException exception) {
				DebugLog.d(TAG, "Unable to update membership: " + exception.getMessage());
			}
		}

		@Override
		public String friendlyName() {
			return "Membership Update";
		}
	};

	/**
	 * Builds the group info from the whole payload object handed to the hook; a ModelException is
	 * logged and dropped.
	 */
	ResponseHooks.Hook group_info_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			try {
				UserGroupInfo groupInfo = Model.create(UserGroupInfo.class, response);
				currentUser.updateGroup(groupInfo);
			} catch (ModelException exception) {
				DebugLog.d(TAG, "Unable to update user group info: " + exception.getMessage());
			}
		}

		@Override
		public String friendlyName() {
			return "Group Info Update";
		}
	};

	/**
	 * Builds the happy period from the whole payload object handed to the hook; a ModelException
	 * is logged and dropped.
	 */
	ResponseHooks.Hook happy_period_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
			try {
				HappyPeriod happyPeriod = Model.create(HappyPeriod.class, response);
				currentUser.updateHappyPeriod(happyPeriod);
			} catch (ModelException exception) {
				DebugLog.d(TAG, "Unable to update happy hour: " + exception.getMessage());
			}
		}

		@Override
		public String friendlyName() {
			return "Happy Period Update";
		}
	};

	/**
	 * Adds the bar to the set that startPolling and pausePolling notify.
	 */
	public void registerNavBar(NavBar navBar) {
		loadedNavBars.add(navBar);
	}

	/**
	 * Removes the bar so that it gets no further polling notifications.
	 */
	public void unregisterNavBar(NavBar navBar) {
		loadedNavBars.remove(navBar);
	}
}

/*
 * Shows leaderboard previews for the global scope (2) or the local scope (3), either as a
 * top-level list or, when a category is given, as that category's list. Previews live in two maps,
 * one per scope, from category name to list adapter. The null key holds the top-level adapter,
 * which carries uncategorized leaderboards and one row per category. Tapping a scope tab fetches
 * previews when that scope's adapter is empty, and the callback regroups the result by category
 * into the map. Tapping a leaderboard row fetches its details for the activity, while tapping a
 * category row hands that title and its adapter to the activity's showLeaderboardPreviews.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontTextView;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.LeaderboardPreviewAdapter;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.leaderboard.PacketLeaderboardPreviews;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.TabButton;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderboardPreviewFragment extends BaseFragment {

    /**
     * These Bundle keys hold only the scope and the category. Adapters are not saved, so after a
     * restore onCreate builds empty ones and the previews must be fetched again.
     */
    private static final String STATE_SCOPE = "scopeType";
    private static final String STATE_CATEGORY = "leaderboardCategory";
    private static final String TAG = LeaderboardPreviewFragment.class.getCanonicalName();

    /**
     * True when onLoadView finds the list without rows. It lets the automatic tab click at the end
     * of onLoadView happen, and makes the first tab click skip the click sound.
     */
    private boolean firstLoad;

    private int scopeType;
    private String leaderboardCategory;
    /**
     * Title of the last tapped leaderboard row, read by getLeaderboardCallback when the details
     * arrive. A second tap before that reply overwrites it.
     */
    private String selectedTitle;

    private TextView emptyView;
    private CasinoApplication core;

    private TabButton globalButton;
    private TabButton localButton;
    private ListView leaderboardList;
    private ProgressBar loadingIndicator;
    private ImageView background;
    /**
     * Both maps are keyed by category name, and the null key is the top-level list. Each map is
     * created only for a scope this instance may show, so either one can stay null.
     */
    private HashMap<String, LeaderboardPreviewAdapter> globalLeaderboards;
    private HashMap<String, LeaderboardPreviewAdapter> localLeaderboards;

    /**
     * Defaults to global scope, the top-level list and no prefilled adapter, so onCreate creates
     * an empty one.
     */
    public LeaderboardPreviewFragment(){
        this(2, null, null);
    }

    /**
     * A given adapter goes into the global map when scope is 2 and into the local map for any
     * other value. With a null adapter both maps stay null for onCreate to fill.
     */
    public LeaderboardPreviewFragment(int scopeType, String leaderboardCategory, LeaderboardPreviewAdapter leaderboardPreviewAdapter){
        this.scopeType = scopeType;
        this.leaderboardCategory = leaderboardCategory;

        if (leaderboardPreviewAdapter != null) {
            if (scopeType == 2) {
                globalLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();
                globalLeaderboards.put(leaderboardCategory, leaderboardPreviewAdapter);
            } else {
                localLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();
                localLeaderboards.put(leaderboardCategory, leaderboardPreviewAdapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        core = CasinoApplication.sharedApplication;

        // Restored values replace those passed to the constructor, and a missing scope key falls
        // back to 2.
        if(savedInstanceState != null){
            leaderboardCategory = savedInstanceState.getString(STATE_CATEGORY);
            scopeType = savedInstanceState.getInt(STATE_SCOPE, 2);
        }

        // 2 is the global scope, 3 the local one
        if(scopeType != 2 && scopeType != 3){
            DebugLog.e(TAG, "Scope type was invalid. Reset to Global.");
            scopeType = 2;
        }

        // The top-level list (null category) keeps its scope bar and may switch scopes, so it gets
        // both maps. A category list opened in local scope leaves the global map null unless the
        // constructor made it.
        if (globalLeaderboards == null && (scopeType == 2 || leaderboardCategory == null)) {
            globalLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();

            globalLeaderboards.put(leaderboardCategory,
                    new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>()));

        }

        // Same rule as above for the local map and scope 3.
        if (localLeaderboards == null && (scopeType == 3 || leaderboardCategory == null)) {
            localLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();

            localLeaderboards.put(leaderboardCategory,
                    new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>()));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_leaderboard_preview, container, false);

        background = (ImageView) rootView.findViewById(R.id.iv_background);
        globalButton = (TabButton) rootView.findViewById(R.id.btn_global);
        localButton = (TabButton) rootView.findViewById(R.id.btn_local);
        leaderboardList = (ListView) rootView.findViewById(R.id.lv_leaderboard_list);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);
        emptyView = (TextView) rootView.findViewById(R.id.tv_no_leaderboard);

        // The list shows emptyView whenever its adapter is missing or has no rows. The tab
        // listeners and callbacks switch its text between a loading message and a no-leaderboard
        // message.
        leaderboardList.setEmptyView(emptyView);

        // A category list shows its name as an uppercased title and hides the scope bar, so it
        // stays in the scope it was opened with.
        if(leaderboardCategory !=null){

            LinearLayout scopeBar = (LinearLayout) rootView.findViewById(R.id.scope_bar);
            RelativeLayout titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_leaderboard_title);
            CustomFontTextView titleText = (CustomFontTextView) rootView.findViewById(R.id.tv_leaderboard_title);

            titleBar.setVisibility(View.VISIBLE);
            titleText.setText(leaderboardCategory.toUpperCase());

            scopeBar.setVisibility(View.GONE);
        }

        LeaderboardPreviewAdapter adapter;

        if (scopeType == 2) {
            adapter = globalLeaderboards.get(leaderboardCategory);
        } else {
            adapter = localLeaderboards.get(leaderboardCategory);
        }

        // The adapter is attached only if it already has rows. An empty one leaves the list
        // without an adapter, so onLoadView sets firstLoad and may start a fetch. An adapter with
        // rows handed over from a parent list is shown at once.
        if (adapter.getCount() > 0) {

            leaderboardList.setAdapter(adapter);
        }

        // If loading the lobby image runs out of memory, the view's background is cleared and the
        // fragment goes on without the image.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_slot_lobby));
        }catch (OutOfMemoryError e){
            background.setBackgroundResource(0);
        }

        return rootView;
    }

    @Override
    public void onLoadView(){
        super.onLoadView();

        // Computed before the listeners exist and before the automatic tab click below, which
        // attaches the adapter.
        firstLoad = (leaderboardList.getAdapter() == null || leaderboardList.getAdapter().getCount() == 0);

        // Appirater significant event for LEADERBOARD activity
        Appirater.significantEvent(getActivity());

        leaderboardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter mixes two row kinds. A leaderboard row's item is a
                // LeaderboardPreview, while a category row's item is its title string, used as a
                // key into the current scope's map.
                LeaderboardPreviewAdapter adapter = (LeaderboardPreviewAdapter) parent.getAdapter();

                // view types 0 and 2 are leaderboard rows, the others are category rows
                if(adapter.getItemViewType(position) == 0
                        || adapter.getItemViewType(position) == 2) {

                    loadingIndicator.setVisibility(View.VISIBLE);

                    LeaderboardPreview leaderboardPreview = (LeaderboardPreview) adapter.getItem(position);

                    selectedTitle = leaderboardPreview.title;

                    // Details are fetched in the currently selected scope, and the spinner stays
                    // visible until the callback hides it.
                    core.leaderboardManager.getLeaderboard(scopeType, leaderboardPreview.leaderboardType, getLeaderboardCallback);
                } else {

                    String title = (String) adapter.getItem(position);

                    // Category titles come from processLeaderboardPreviews, which creates an
                    // adapter for each one, so this lookup finds that category's filled adapter.
                    LeaderboardPreviewAdapter selectedAdapter;

                    if (scopeType == 2) {
                        selectedAdapter = globalLeaderboards.get(title);
                    } else {
                        selectedAdapter = localLeaderboards.get(title);
                    }

                    ((MainActivity) getActivity()).showLeaderboardPreviews(scopeType, title, selectedAdapter);
                }

                // The sound plays for both row kinds.
                core.mediaManager.playClick();
            }
        });

        globalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The empty view shows this while a fetch runs, and both callbacks replace it.
                emptyView.setText("LOADING...");

                // The selected tab is disabled so it can't be tapped again, and the other tab
                // becomes clickable.
                globalButton.setEnabled(false);
                localButton.setEnabled(true);

                scopeType = 2;

                LeaderboardPreviewAdapter adapter = globalLeaderboards.get(leaderboardCategory);

                // A fetch starts only when this scope's adapter for the current category is empty.
                // A filled adapter is reused without a request.
                if(adapter.getCount() ==0) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    core.leaderboardManager.getLeaderboardPreviews(2, getGlobalPreviewCallback);
                }

                // The adapter is attached even while still empty, because the callback fills this
                // same instance in place rather than replacing it.
                leaderboardList.setAdapter(globalLeaderboards.get(leaderboardCategory));

                // The first tab click, normally the automatic one below, clears firstLoad
                // silently, and later taps play the sound.
                if (firstLoad) {
                    firstLoad = false;
                } else {
                    core.mediaManager.playClick();
                }
            }

        });

        localButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                emptyView.setText("LOADING...");

                globalButton.setEnabled(true);
                localButton.setEnabled(false);

                scopeType = 3;

                // Mirrors the global tab, using scope 3 and the local map.
                LeaderboardPreviewAdapter adapter = localLeaderboards.get(leaderboardCategory);

                if(adapter.getCount() == 0) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    core.leaderboardManager.getLeaderboardPreviews(3, getLocalPreviewsCallback);
                }

                leaderboardList.setAdapter(localLeaderboards.get(leaderboardCategory));

                if (firstLoad) {
                    firstLoad = false;
                } else {
                    core.mediaManager.playClick();
                }
            }
        });

        // A user without group info gets no local tab, and the scope is forced back to global.
        if(core.currentUser.groupInfo == null){
            localButton.setVisibility(View.GONE);
            scopeType = 2;
        }else{
            localButton.setVisibility(View.VISIBLE);
        }

        // On a fresh list of a logged-in user, the tab for the current scope is clicked in code.
        // That click attaches the adapter and starts the fetch when it is empty.
        if (core.isLoggedIn() && firstLoad) {
            if (scopeType == 2) {
                globalButton.performClick();
            } else {
                localButton.performClick();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state){

        // The scope saved here is the one last chosen by a tab, so a recreated fragment reopens on
        // it.
        state.putInt(STATE_SCOPE, scopeType);
        state.putString(STATE_CATEGORY, leaderboardCategory);

        super.onSaveInstanceState(state);
    }

    /**
     * Hides the spinner and regroups the result into the global map. It sets the empty text after
     * that, so an empty result shows the no-leaderboard message.
     */
    private RemoteClient.Callback<PacketLeaderboardPreviews> getGlobalPreviewCallback =
            new RemoteClient.Callback<PacketLeaderboardPreviews>() {

                @Override
                public void onSuccess(PacketLeaderboardPreviews result)
                        throws RemoteClient.FriendlyException {

                    DebugLog.d(TAG, "Successfully got global leaderboard previews: "+result.toString());

                    // A response that arrives while the fragment is paused is still shown; only
                    // one that arrives after the fragment has left its activity is dropped.
                    if (isAdded()) {

                        loadingIndicator.setVisibility(View.GONE);

                        processLeaderboardPreviews(2, result);

                        emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {

                    // The map is left untouched, so the adapter stays empty and the next tap on
                    // the tab fetches again.
                    DebugLog.e(TAG, "Failed to get global leaderboard previews: "+failure.friendlyMessage);

                    if (isAdded()) {

                        loadingIndicator.setVisibility(View.GONE);

                        emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");

                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            };

    /**
     * Works like the global callback, for scope 3 and the local map.
     */
    private RemoteClient.Callback<PacketLeaderboardPreviews> getLocalPreviewsCallback =
            new RemoteClient.Callback<PacketLeaderboardPreviews>() {

                @Override
                public void onSuccess(PacketLeaderboardPreviews result)
                        throws RemoteClient.FriendlyException {

                    DebugLog.d(TAG, "Successfully got local leaderboard previews: "+result.toString());

                    if (isAdded()) {

                        loadingIndicator.setVisibility(View.GONE);

                        processLeaderboardPreviews(3, result);

                        emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {

                    DebugLog.e(TAG, "Failed to get local leaderboard previews: "+failure.friendlyMessage);

                    if (isAdded()) {

                        loadingIndicator.setVisibility(View.GONE);

                        emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");

                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            };

    /**
     * Unlike the preview callbacks, this one acts only while the fragment is resumed. A reply that
     * arrives while the fragment is paused or detached does not open the details screen.
     */
    RemoteClient.Callback<Leaderboard> getLeaderboardCallback = new RemoteClient.Callback<Leaderboard>() {
        @Override
        public void onSuccess(Leaderboard leaderboardResult)
                throws RemoteClient.FriendlyException {

            DebugLog.d(TAG, "Successfully get leaderboard details: "+leaderboardResult.toString());

            if(isResumed()) {

                loadingIndicator.setVisibility(View.GONE);

                ((MainActivity) getActivity()).showLeaderboardDetails(selectedTitle, leaderboardResult);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {

            DebugLog.e(TAG, "Failed to get leaderboard details: "+failure.friendlyMessage);

            if(isResumed()) {

                loadingIndicator.setVisibility(View.GONE);

                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Groups fetched previews by category into the given scope's map, then lists the categories in
     * the top-level adapter. For example, A (category slots, rewards [500]), B (slots, [800]) and
     * C (no category) give categoryMap {slots: [A, B], null: [C]} and rewardMap {slots: 800}. A
     * and B are appended to the slots adapter and C to the top-level one, which then receives the
     * category set {slots} and the reward map.
     */
    private void processLeaderboardPreviews(int scopeType, PacketLeaderboardPreviews result) {

        HashMap<String, LeaderboardPreviewAdapter> adapters;

        if (scopeType == 2) {
            adapters = globalLeaderboards;
        } else {
            adapters = localLeaderboards;
        }

        HashMap<String, ArrayList<LeaderboardPreview>> categoryMap =
                new HashMap<String, ArrayList<LeaderboardPreview>>();

        // Holds, for each category, the highest first reward entry among its previews, skipping
        // previews with a null or empty reward list. A null category can also get an entry, since
        // only categoryMap has its null key removed.
        HashMap<String, Integer> rewardMap = new HashMap<String, Integer>();

        for (LeaderboardPreview preview : result.leaderboardPreviews) {

            ArrayList<LeaderboardPreview> previews =
                    categoryMap.get(preview.leaderboardCategory);

            if (preview.leaderboardRewards != null && !preview.leaderboardRewards.isEmpty()) {

                Integer reward = rewardMap.get(preview.leaderboardCategory);

                if (reward == null) {
                    rewardMap.put(preview.leaderboardCategory, preview.leaderboardRewards.get(0));
                } else if( reward < preview.leaderboardRewards.get(0)){
                    rewardMap.put(preview.leaderboardCategory, preview.leaderboardRewards.get(0));
                }
            }

            if (previews == null) {

                previews = new ArrayList<LeaderboardPreview>();

                categoryMap.put(preview.leaderboardCategory, previews);
            }

            previews.add(preview);
        }

        LeaderboardPreviewAdapter adapter;

        // The loop includes the null key, so uncategorized previews go to the top-level adapter.
        // Categories not seen before get new adapters, and existing ones, including one on screen
        // now, are filled in place.
        for (String category : categoryMap.keySet()) {

            adapter = adapters.get(category);

            if (adapter == null) {

                adapter = new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>());

                adapters.put(category, adapter);
            }

            adapter.addLeaderboards(categoryMap.get(category));
        }

        // The variable now holds the top-level adapter.
        adapter = adapters.get(null);

        // If any new categories were added put their separators into the null
        // leaderboard adapter.
        if (adapter == null) {

            adapter = new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>());

            adapters.put(null, adapter);
        }

        // Removing the null key keeps the uncategorized group out of the category rows. The reward
        // map is assigned whole, replacing any earlier one.
        categoryMap.remove(null);

        adapter.rewardMap = rewardMap;
        adapter.addCategories(categoryMap.keySet());
    }
}

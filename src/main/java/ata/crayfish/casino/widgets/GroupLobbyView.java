/*
 * Lists groups in one ListView whose rows come from a NestedAdapter that stacks single-row
 * headings above a paginated groups adapter: a banner, a search row, an optional not-found row,
 * then the groups themselves. A styled attribute picks the mode. Join mode pages through suggested
 * groups by offset, and top mode loads the leaderboard once. The callbacks feed results into the
 * groups adapter, toggle the not-found row and hide the loading indicator through the fragment
 * listener set by setListener. The search row hands its EditText to setSearchBar each time it is
 * drawn, and a search or Enter action replaces the list with matching groups.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.GroupsListAdapter;
import ata.crayfish.casino.adapters.NestedAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.dialogs.GroupInfoDialog;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.models.SimpleGroup;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class GroupLobbyView extends RelativeLayout {
    private static final String TAG = GroupLobbyView.class.getCanonicalName();
    /**
     * Mode values are read as integers from the view's styled attribute; 1 loads the leaderboard
     * and 2 loads suggested groups.
     */
    public static final int GROUPS_LIST_ADAPTER_TOP_GROUPS = 1;
    public static final int GROUPS_LIST_ADAPTER_JOIN_GROUP = 2;

    private Context context;
    private CasinoApplication core;
    private Button createGroupButton;
    private TextView totalChipWinnings;
    private GroupsListAdapter groupsListAdapter;
    private ListView groupsList;
    private NestedAdapter nestedAdapter;

    private HeadingAdapter noGroupAdapter;

    private GroupLobbyFragment.GroupLobbyFragmentListener listener;
    private EditText searchBar;
    private ImageView searchCancel;

    public GroupLobbyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        int viewType;
        // The layout editor skips attribute parsing and previews join mode.
        if (this.isInEditMode()) {
            viewType = GroupLobbyView.GROUPS_LIST_ADAPTER_JOIN_GROUP;
        }
        else {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GroupLobbyView, 0, 0);

            try {
                // The first styled attribute must hold an integer string; if the value is missing,
                // parseInt throws.
                viewType = Integer.parseInt(ta.getString(0));
            }
            finally {
                // Recycling in finally returns the TypedArray even when parsing throws.
                ta.recycle();
            }
        }

        // Everything below is built only inside MainActivity; elsewhere the view stays empty and
        // its adapter fields stay null.
        if (context instanceof MainActivity) {
            this.core = CasinoApplication.sharedApplication;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_group_lobby_view, this, true);

            this.createGroupButton = (Button) findViewById(R.id.btn_create_group);
            this.totalChipWinnings = (TextView) findViewById(R.id.tv_group_total_winnings);

            // Copied into a final local so the anonymous classes below can capture it.
            final int viewTypeFinal = viewType;
            this.groupsListAdapter = new GroupsListAdapter(context, new ArrayList<>(),
                    new PaginatedAdapter.PaginatedListDelegate() {
                @Override
                public void getPage(Integer page, Integer pageSize, boolean refresh) {
                    if (viewTypeFinal == GroupLobbyView.GROUPS_LIST_ADAPTER_JOIN_GROUP) {
                        // Pages are turned into an item offset: page 2 with a page size of 20 asks
                        // for 20 groups starting at offset 40.
                        GroupLobbyView.this.core.groupManager.getSuggestedGroups(
                                pageSize, page * pageSize, getSuggestedGroupsCallback);
                    }
                    else if (viewTypeFinal == GroupLobbyView.GROUPS_LIST_ADAPTER_TOP_GROUPS) {
                        // The leaderboard request takes no paging arguments, and its callback
                        // always turns paging off, so the whole list is fetched in one go.
                        GroupLobbyView.this.core.groupManager.getLeaderboardGroups(getTopGroupsCallback);
                    }
                }
            }, true) {
                // Ids 0-2 are taken by the heading adapters.
                @Override
                public long getItemId(int position) {
                    // For example, the first group row at position 0 gets id 3.
                    return position + 3;
                }
            };

            this.groupsList = (ListView) this.findViewById(R.id.lv_group_lobby);

            this.nestedAdapter = new NestedAdapter(context);
            // The banner depends on the mode: join mode shows an info cell that opens
            // GroupInfoDialog when tapped, and top mode shows a plain top-groups cell.
            if (viewType == GroupLobbyView.GROUPS_LIST_ADAPTER_JOIN_GROUP) {
                this.nestedAdapter.addAdapter(new HeadingAdapter() {
                    class InfoHolder {
                        LinearLayout cell;
                        ImageView background;
                    }

                    @Override
                    public long getItemId(int position) {
                        // Id 0 belongs to the banner, whichever of the two banners is used.
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each heading has exactly one row, so any other position yields no view.
                        if (position != 0) {
                            return null;
                        }

                        final LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // A recycled view is reused only when it carries this holder, since a row
                        // inflated from another layout lacks these child views.
                        if (convertView == null || !(convertView.getTag() instanceof InfoHolder)) {
                            convertView = inflater.inflate(R.layout.cell_group_lobby_info,
                                    parent, false);

                            InfoHolder hold = new InfoHolder();
                            hold.cell = (LinearLayout) convertView.findViewById(R.id.ll_group_header_section);
                            hold.background = (ImageView) convertView.findViewById(R.id.iv_background);

                            convertView.setTag(hold);
                        }

                        InfoHolder holder = (InfoHolder) convertView.getTag();
                        // With its single row at position 0, the colour depends only on the parity
                        // that NestedAdapter sets: parity 0 gives a clear background and parity 1
                        // the alternate one.
                        if (position % 2 == this.parity) {
                            holder.cell.setBackgroundResource(R.color.clear);
                        }
                        else {
                            holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
                        }

                        // The click listener is set on every bind, replacing any listener left on
                        // the recycled row.
                        convertView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GroupInfoDialog dialog = new GroupInfoDialog(context);
                                dialog.show();
                            }
                        });
                        
                        return convertView;
                    }
                });
            }
            else {
                this.nestedAdapter.addAdapter(new HeadingAdapter() {
                    class TopHolder {
                        RelativeLayout cell;
                        ImageView background;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (position != 0) {
                            return null;
                        }

                        final LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (convertView == null || !(convertView.getTag() instanceof TopHolder)) {
                            convertView = inflater.inflate(R.layout.cell_top_group_info,
                                    parent, false);

                            TopHolder hold = new TopHolder();
                            hold.cell = (RelativeLayout) convertView.findViewById(R.id.rl_top_group_section);
                            hold.background = (ImageView) convertView.findViewById(R.id.iv_background);

                            convertView.setTag(hold);
                        }

                        TopHolder holder = (TopHolder) convertView.getTag();
                        // The same parity rule applies as in the info banner: parity 0 gives a
                        // clear background and parity 1 the alternate colour.
                        if (position % 2 == this.parity) {
                            holder.cell.setBackgroundResource(R.color.clear);
                        }
                        else {
                            holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
                        }

                        return convertView;
                    }
                });
            }

            // The search heading has id 1 and appears in both modes, directly under the banner.
            HeadingAdapter groupSearch = new HeadingAdapter() {
                class SearchHolder {
                    LinearLayout cell;
                    EditText searchBar;
                    ImageView searchCancel;
                    TextView suggest;
                }

                @Override
                public long getItemId(int position) {
                    return 1;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    if (position != 0) {
                        return null;
                    }

                    final LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (convertView == null || !(convertView.getTag() instanceof SearchHolder)) {
                        convertView = inflater.inflate(R.layout.cell_group_search, parent, false);

                        SearchHolder hold = new SearchHolder();
                        hold.cell = (LinearLayout) convertView.
                                findViewById(R.id.ll_group_header_section);
                        hold.searchBar = (EditText) convertView.findViewById(R.id.et_groups_search);
                        hold.searchCancel = (ImageView) convertView.findViewById(R.id.iv_cancel_icon);
                        hold.suggest = (TextView) convertView.findViewById(R.id.tv_group_suggest);

                        convertView.setTag(hold);
                    }

                    SearchHolder holder = (SearchHolder) convertView.getTag();
                    if (position % 2 == this.parity) {
                        holder.cell.setBackgroundResource(R.color.clear);
                    } else {
                        holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
                    }

                    // The suggestion label belongs with suggested groups, so it is hidden in top
                    // mode.
                    if (viewTypeFinal == GroupLobbyView.GROUPS_LIST_ADAPTER_JOIN_GROUP) {
                        holder.suggest.setVisibility(VISIBLE);
                    }
                    else {
                        holder.suggest.setVisibility(GONE);
                    }

                    // Each bind hands the row's fields to setSearchBar, so the view always tracks
                    // the EditText currently on screen; that call also clears the friend-search
                    // cache every time.
                    GroupLobbyView.this.setSearchBar(holder.searchBar,holder.searchCancel);
                    return convertView;
                }
            };

            // The not-found heading has id 2, and the callbacks switch its row count between 0 and
            // 1 to hide or show the empty message.
            this.noGroupAdapter = new HeadingAdapter() {

                class NoGroupHolder {
                    LinearLayout cell;
                    TextView textView;
                }

                @Override
                public long getItemId(int position) {
                    return 2;
                }

                private int count = 0;

                @Override
                public void setCount(int count) {
                    this.count = count;
                    // Notifying lets the nested list pick up the row appearing or disappearing.
                    this.notifyDataSetChanged();
                }

                @Override
                public int getCount() {
                    return this.count;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Guards against positions outside the current count, which is 0 or 1.
                    if (position >= this.count || position < 0) {
                        return null;
                    }

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (convertView == null || !(convertView.getTag() instanceof NoGroupHolder)) {
                        convertView = inflater.inflate(R.layout.cell_group_not_found, parent, false);

                        NoGroupHolder hold = new NoGroupHolder();
                        hold.cell = (LinearLayout) convertView.findViewById(R.id.ll_no_group_item);
                        hold.textView = (TextView) convertView.findViewById(R.id.tv_no_group_text);

                        convertView.setTag(hold);
                    }

                    // Tapping the not-found row opens the same group info dialog as the join-mode
                    // banner.
                    convertView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GroupInfoDialog dialog = new GroupInfoDialog(context);
                            dialog.show();
                        }
                    });
                    return convertView;
                }
            };

            // The not-found row starts hidden, and the order of the add calls fixes the row order:
            // banner, search, not-found, then groups.
            this.noGroupAdapter.setCount(0);
            this.nestedAdapter.addAdapter(groupSearch);
            this.nestedAdapter.addAdapter(this.noGroupAdapter);
            this.nestedAdapter.addAdapter(this.groupsListAdapter);

            this.groupsList.setAdapter(this.nestedAdapter);
        }
    }

    /**
     * Also passes the delegate on to the groups adapter; until a listener is set, the callbacks
     * cannot hide the loading indicator.
     */
    public void setListener(GroupLobbyFragment.GroupLobbyFragmentListener delegate) {
        this.listener = delegate;
        this.groupsListAdapter.setListener(delegate);
    }

    private RemoteClient.Callback<ImmutableList<SimpleGroup>> getSuggestedGroupsCallback = new RemoteClient.Callback<ImmutableList<SimpleGroup>>() {
        @Override
        public void onSuccess(ImmutableList<SimpleGroup> result) throws RemoteClient.FriendlyException {
            if (result != null && result.size() > 0) {
                GroupLobbyView.this.groupsListAdapter.addObjects(result);
                // With a page size of 20, a reply of 20 groups keeps paging on, while a reply of
                // 15 ends it.
                boolean moreGroupPages = result.size() >= GroupLobbyView.this.groupsListAdapter.getPageSize();
                GroupLobbyView.this.groupsListAdapter.setAreMorePages(moreGroupPages);
                GroupLobbyView.this.noGroupAdapter.setCount(0);
            }
            else {
                // A null or empty page ends paging and shows the not-found row.
                GroupLobbyView.this.groupsListAdapter.setAreMorePages(false);
                noGroupAdapter.setCount(1);
            }

            // The nested adapter is notified so the combined row list is rebuilt after both of its
            // sub-adapters changed.
            GroupLobbyView.this.nestedAdapter.notifyDataSetChanged();

            if (listener != null) {
                GroupLobbyView.this.listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to retrieve parties: " + error.friendlyMessage);

            // The toast appears only while no groups are listed, so a failed later page raises no
            // toast.
            if (GroupLobbyView.this.groupsListAdapter.isEmpty()) {
                Toast.makeText(GroupLobbyView.this.context, "Failed to retrieve parties",
                        Toast.LENGTH_LONG).show();
            }
            if (listener != null) {
                GroupLobbyView.this.listener.setLoadingIndicatorVisibility(View.GONE);
            }
            // The error is passed on to the groups adapter as well.
            GroupLobbyView.this.groupsListAdapter.onFailure(error);
        }
    };

    private RemoteClient.Callback<ImmutableList<SimpleGroup>> getTopGroupsCallback = new RemoteClient.Callback<ImmutableList<SimpleGroup>>() {
        @Override
        public void onSuccess(ImmutableList<SimpleGroup> result) throws RemoteClient.FriendlyException {
            if (result != null && result.size() > 0) {
                GroupLobbyView.this.groupsListAdapter.addObjects(result);
                noGroupAdapter.setCount(0);
            }
            else {
                noGroupAdapter.setCount(1);
            }

            // The leaderboard comes back as a single set, so paging is always off, even after a
            // non-empty result.
            GroupLobbyView.this.groupsListAdapter.setAreMorePages(false);
            GroupLobbyView.this.nestedAdapter.notifyDataSetChanged();

            if (listener != null) {
                GroupLobbyView.this.listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to retrieve top entourages: " + error.friendlyMessage);

            if (GroupLobbyView.this.groupsListAdapter.isEmpty()) {
                Toast.makeText(GroupLobbyView.this.context, "Failed to retrieve top entourages",
                        Toast.LENGTH_LONG).show();
            }
            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
            GroupLobbyView.this.groupsListAdapter.onFailure(error);
        }
    };

    /**
     * Runs on every bind of the search row; both listeners are installed with setters, so binding
     * the same field again replaces them rather than stacking them.
     */
    public void setSearchBar(EditText searchBar, ImageView cancelIcon) {
        this.searchBar = searchBar;
        this.searchCancel = cancelIcon;

        // Cancel hides the keyboard and resets the list, and the reset also empties the search
        // text.
        this.searchCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupLobbyView.this.hideSoftKeyboard();
                GroupLobbyView.this.reset();
            }
        });

        this.core.relationshipManager.clearSearchFriendsCache();
        this.searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search runs on the keyboard's search action or on an Enter key press; only
                // ACTION_DOWN counts, so one physical press does not search twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    GroupLobbyView.this.hideSoftKeyboard();
                    if (listener != null) {
                        GroupLobbyView.this.listener.setLoadingIndicatorVisibility(View.VISIBLE);
                    }
                    String query = v.getText().toString();
                    // A non-empty query replaces the list with the matching groups and turns
                    // paging off; an empty query resets the groups adapter instead.
                    if (query.length() > 0) {
                        GroupLobbyView.this.core.groupManager.searchGroup(query,
                                new RemoteClient.Callback<ImmutableList<SimpleGroup>>() {
                            @Override
                            public void onSuccess(ImmutableList<SimpleGroup> result) throws RemoteClient.FriendlyException {
                                GroupLobbyView.this.groupsListAdapter.removeAllObjects();

                                if (result != null && result.size() > 0) {
                                    GroupLobbyView.this.groupsListAdapter.addObjects(result);
                                    GroupLobbyView.this.noGroupAdapter.setCount(0);
                                }
                                else {
                                    GroupLobbyView.this.noGroupAdapter.setCount(1);
                                }

                                GroupLobbyView.this.groupsListAdapter.setAreMorePages(false);

                                GroupLobbyView.this.nestedAdapter.notifyDataSetChanged();

                                if (listener != null) {
                                    GroupLobbyView.this.listener.setLoadingIndicatorVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure error) {
                                DebugLog.e(TAG, "Failed to search parties: " + error.friendlyMessage);

                                if (GroupLobbyView.this.groupsListAdapter.isEmpty()) {
                                    Toast.makeText(GroupLobbyView.this.context,
                                            "Failed to search parties", Toast.LENGTH_LONG).show();
                                }
                                if (listener != null) {
                                    GroupLobbyView.this.listener.setLoadingIndicatorVisibility(View.GONE);
                                }
                                GroupLobbyView.this.groupsListAdapter.onFailure(error);
                            }
                        });
                    }
                    else {
                        GroupLobbyView.this.groupsListAdapter.reset();
                    }
                    // Returning true consumes the handled action; any other action falls through
                    // to default handling.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Clears the groups adapter and shows the loading indicator until a callback hides it, then
     * empties the search text if a search bar has been bound.
     */
    public void reset() {
        this.groupsListAdapter.reset();
        if (this.listener != null) {
            this.listener.setLoadingIndicatorVisibility(View.VISIBLE);
        }

        if (this.searchBar != null) {
            this.searchBar.setText("");
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search bar's window token, so it works only after setSearchBar has set that
        // field; its only callers are listeners installed there.
        inputMethodManager.hideSoftInputFromWindow(this.searchBar.getWindowToken(), 0);
    }

    /**
     * Base for the single-row headings: one row, no item object, and a parity supplied by
     * NestedAdapter for alternating backgrounds. setCount does nothing here; only the not-found
     * heading overrides it with a real count.
     */
    private static abstract class HeadingAdapter extends BaseAdapter
            implements NestedAdapter.AlternatingBackgroundAdapter {
        protected int parity = 0;

        @Override
        public void setParity(int parity) {
            this.parity = parity;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        public void setCount(int count) {

        }
    }
}

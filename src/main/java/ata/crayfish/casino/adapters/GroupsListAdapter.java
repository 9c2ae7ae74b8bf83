/*
 * Binds SimpleGroup items to group rows in a paged list, with alternating backgrounds, optional
 * rank badges and a click action that depends on the current user's membership. Rendering drives
 * paging: getView asks the base class whether this position should trigger a fetch, and
 * loadNextPage advances the page counter and asks the delegate for the slice starting at page
 * times page size. reset empties the list, rewinds to the initial page and requests a fresh first
 * page that the delegate is told to replace the list with.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.models.SimpleGroup;

import itembox.crayfish.x.R;

import java.util.List;

public class GroupsListAdapter extends PaginatedAdapter<SimpleGroup> implements NestedAdapter.AlternatingBackgroundAdapter {
    private static final String TAG = GroupsListAdapter.class.getCanonicalName();

    private static final int PAGE_SIZE = 10;

    /**
     * Keeps the child views of one row so a recycled row skips the findViewById lookups.
     */
    protected static class GroupCellViewHolder {
        RelativeLayout cell;
        RelativeLayout groupRankContainer;
        ImageView groupTopRank;
        TextView groupRank;
        TextView groupName;
        TextView groupMemberCount;
        TextView groupWinnings;
    }

    private boolean showRank;
    private GroupLobbyFragment.GroupLobbyFragmentListener listener;

    /**
     * Chooses which position remainder, 0 or 1, gets the clear background; it is changed only
     * through setParity.
     */
    private int parity = 0;

    public GroupsListAdapter(Context context, List<SimpleGroup> objects, PaginatedListDelegate delegate, boolean showRank) {
        super(context, R.layout.cell_group, objects, PAGE_SIZE, delegate);

        this.showRank = showRank;
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (shouldLoadNextPage(position)) {
            loadNextPage();
        }

        final SimpleGroup group = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view whose tag is not this holder type is inflated anew rather than cast,
        // which would otherwise fail.
        if (convertView == null || !(convertView.getTag() instanceof GroupCellViewHolder)) {
            // Inflate layout and get handles
            convertView = inflater.inflate(R.layout.cell_group, parent, false);

            GroupCellViewHolder holder = new GroupCellViewHolder();
            holder.cell = (RelativeLayout) convertView.findViewById(R.id.rl_group_cell);
            holder.groupRankContainer = (RelativeLayout) convertView.findViewById(R.id.rl_group_rank_container);
            holder.groupTopRank = (ImageView) convertView.findViewById(R.id.iv_group_rank);
            holder.groupRank = (TextView) convertView.findViewById(R.id.tv_group_rank);
            holder.groupName = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.groupMemberCount = (TextView) convertView.findViewById(R.id.tv_group_member_count);
            holder.groupWinnings = (TextView) convertView.findViewById(R.id.tv_group_winnings);

            convertView.setTag(holder);
        }

        final GroupCellViewHolder tag = (GroupCellViewHolder) convertView.getTag();

        // Set background
        if (position % 2 == parity) {
            // With parity 0, rows 0, 2 and 4 are clear and rows 1, 3 and 5 take the alternate
            // colour.
            tag.cell.setBackgroundResource(R.color.clear);
        } else {
            tag.cell.setBackgroundResource(R.color.alternate_cell_bg);
        }

        // Members who are not pending go to the group tab through the listener, and all other
        // users open the group page, which casts the context to MainActivity. A new click listener
        // is set on every bind, so a recycled row never keeps the previous group's action.
        if (core.currentUser.isNonPendingMemberOfGroup(group.id)) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is optional, so without setListener a tap by a member does
                    // nothing.
                    if (listener != null) {
                        listener.showGroupTab();
                    }
                }
            });
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).showGroup(group.id, true);
                }
            });
        }

        // Rank
        if (showRank) {
            int rank = group.rank;
            // A rank of zero or less hides the badge but keeps its space, ranks 1 to 3 show an
            // icon, and higher ranks show the number.
            if (rank <= 0) {
                tag.groupRankContainer.setVisibility(View.INVISIBLE);
            } else if (rank <= 3) {
                int iconId = 0;
                switch (rank) {
                    case 1: iconId = R.drawable.leaderboard_1_icon; break;
                    case 2: iconId = R.drawable.leaderboard_2_icon; break;
                    case 3: iconId = R.drawable.leaderboard_3_icon; break;
                }
                tag.groupTopRank.setImageResource(iconId);
                tag.groupTopRank.setVisibility(View.VISIBLE);
                // The text is cleared here and the icon hidden in the numeric branch because a
                // recycled row may still show the other kind of badge.
                tag.groupRank.setText("");
                tag.groupRankContainer.setVisibility(View.VISIBLE);
            } else {
                tag.groupTopRank.setVisibility(View.GONE);
                tag.groupRank.setText(String.valueOf(group.rank));
                tag.groupRankContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // GONE, unlike INVISIBLE, also removes the badge's space when ranks are turned off.
            tag.groupRankContainer.setVisibility(View.GONE);
        }

        tag.groupName.setText(group.name);
        tag.groupMemberCount.setText(String.valueOf(group.memberCount));
        tag.groupWinnings.setText(Utility.formatDecimal(group.winnings, false));

        return convertView;
    }

    public void setListener(GroupLobbyFragment.GroupLobbyFragmentListener listener) {
        this.listener = listener;
    }

    public void removeAllObjects() {
        clear();
        notifyDataSetChanged();
    }

    @Override
    public void reset() {
        if (objects != null) {
            clear();
        }
        // The page is rewound before loadPage, because the offset is computed from it, and
        // noMorePages is cleared so the new list can page again.
        page = initialPage;
        loadingNextPage = true;
        noMorePages = false;

        notifyDataSetChanged();

        loadPage(true);
    }

    protected void loadNextPage() {
        // For example, page 0 becomes 1 and loadPage asks for 10 items from offset 10, appended
        // because clearList is false.
        page++;
        loadingNextPage = true;
        loadPage(false);
    }

    private void loadPage(boolean clearList) {
        int offset = page * pageSize;

        paginatedListDelegate.getPage(offset, pageSize, clearList);
    }
}

/*
 * Lists the logged-in user's friends page by page so one can be invited to a game. onLoadView
 * builds a paginated adapter whose delegate asks the relationship manager for each page with a
 * fixed online sort type, then calls reset on it. Every page response goes to one callback. That
 * callback appends the rows and decides from the page's size whether more pages remain.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.adapters.InviteListAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class InviteGameFragment extends BaseFragment
{
    private static final String TAG = InviteGameFragment.class.getCanonicalName();
    private ImageView background;
    private ListView list;
    private InviteListAdapter adapter;
    private ProgressBar loadingIndicator;
    private NavBar navBar;

    public InviteGameFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_invite, container, false);
        background = (ImageView) view.findViewById(R.id.iv_background);
        navBar = (NavBar) view.findViewById(R.id.nav_bar);
        list = (ListView) view.findViewById(R.id.lv_invite);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);
        // ListView shows this view automatically whenever the adapter has no items.
        list.setEmptyView(view.findViewById(R.id.rl_no_invite_item));

        try
        {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        }
        catch(OutOfMemoryError oom)
        {
            background.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public void onLoadView()
    {
        // When not logged in, no adapter is created and the list is left without one.
        if(core.isLoggedIn())
        {
            final RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_ONLINE;

            adapter = new InviteListAdapter(getActivity(), new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate()
            {
                @Override
                public void getPage(Integer startIndex, Integer pageSize, boolean clear)
                {
                    // The delegate's values are passed on in the manager's order, page size before
                    // start index, along with the clear flag.
                    core.relationshipManager.getFriendsPacket(pageSize, startIndex, sortType, clear, getFriendsCallback);
                }
            });
            list.setAdapter(adapter);
            adapter.reset();
        }
    }
    //#region Handlers

    private RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>()
    {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully retrieved friends: " + result.toString());
            if(result.array != null && result.array.size() > 0)
            {
                adapter.addObjects(result.array);
                // A full page means more may follow and a short page ends paging. With a page size
                // of 20, 20 rows gives true and 13 gives false.
                boolean paginate = result.array.size() >= adapter.getPageSize();
                adapter.setAreMorePages(paginate);
                list.setVisibility(View.VISIBLE);
            }
            else
            {
                // A null or empty page always ends pagination.
                adapter.setAreMorePages(false);
            }

            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure)
        {
            DebugLog.e(TAG, "Failed to retrieve friends: " + failure.friendlyMessage);
            // The toast appears only when nothing is shown yet, so a failed later page does not
            // interrupt a list already in view.
            if(adapter.isEmpty())
            {
                Toast.makeText(getActivity(), "Failed to retrieve friends", Toast.LENGTH_LONG).show();
            }
            loadingIndicator.setVisibility(View.GONE);
            adapter.onFailure(failure);
        }
    };

    //#endregion
}

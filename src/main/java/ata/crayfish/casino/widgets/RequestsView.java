/*
 * Lists follower requests one page at a time. The adapter's delegate asks relationshipManager for
 * a page of followers at a given limit and offset, and getRequestsCallback appends the page to the
 * adapter. That callback also decides whether more pages exist, and it shows the list, the
 * no-follower background or a retry button. Reset clears both the base views and the adapter.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.adapters.RequestsListAdapter;
import ata.crayfish.models.packets.PacketFriendPoll;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class RequestsView extends RelationshipsView {
    private static final String TAG = FriendsView.class.getCanonicalName();

    private RequestsListAdapter requests;


    public RequestsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (context instanceof MainActivity) {


            // The delegate ignores the invalidated flag it receives and always passes false as the
            // first argument.
            requests = new RequestsListAdapter(context, new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate() {
                @Override
                public void getPage(Integer offset, Integer limit, boolean invalidated) {
                    core.relationshipManager.getFollowersPacket(false, limit, offset, getRequestsCallback);
                }
            });

            noRelationItemText.setText(getResources().getString(R.string.no_follower));

            relationshipList.setAdapter(requests);
        }


    }
    RemoteClient.Callback<PacketFriendPoll> getRequestsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved requests: " + result.toString());
            // A null page and an empty page both count as the end of the list.
            if (result.array != null && result.array.size() > 0) {
                requests.addObjects(result.array);
                // There are more pages only when a full page arrived. For example, with a page
                // size of 20, 20 items means more pages and 7 items means none.
                boolean hasMore = (result.array.size() >= requests.getPageSize()) ? true : false;
                requests.setAreMorePages(hasMore);
                relationshipList.setVisibility(RelativeLayout.VISIBLE);
            } else {
                requests.setAreMorePages(false);
                // The background is shown even when earlier pages filled the list.
                noRelationBkg.setVisibility(RelativeLayout.VISIBLE);
            }

            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve requests: " + failure.friendlyMessage);


            // The toast and the retry button appear only when nothing is loaded yet; a failed
            // later page leaves the loaded items on screen.
            if (requests.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve requests", Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(View.VISIBLE);
            }

            loadingIndicator.setVisibility(View.GONE);
        }
    };
    /**
     * Runs the base loading state first, then clears the adapter.
     */
    public void reset() {
        super.reset();
        requests.reset();
    }

}

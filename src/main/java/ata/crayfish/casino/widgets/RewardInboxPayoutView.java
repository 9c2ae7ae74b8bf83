/*
 * Lists the reward-inbox payouts one page at a time, with the same loading, empty and retry layout
 * as the relationship views but built on its own layout. The adapter's delegate asks
 * rewardInboxManager for each page by limit and offset. getRewardInboxCallback appends the page,
 * decides whether more pages exist and shows the list or the no-payout background. Reset clears
 * the widgets and the adapter together.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.adapters.RewardInboxPayoutAdapter;
import ata.crayfish.casino.models.RewardInbox;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class RewardInboxPayoutView extends RelativeLayout {
    private static final String TAG = RewardInboxPayoutView.class.getCanonicalName();

    private CasinoApplication core;
    private Context context;

    private TextView noPayoutItemText;
    private View noPayoutBackground;
    private Button btnRetry;
    private ProgressBar loadingIndicator;
    private ListView payoutList;

    private RewardInboxPayoutAdapter payoutAdapter;


    public RewardInboxPayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // All of the views and the adapter are created only for a MainActivity context; otherwise
        // they stay null, and reset needs them.
        if (context instanceof MainActivity) {
            core = CasinoApplication.sharedApplication;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_reward_inbox_payout_view, this, true);

            noPayoutItemText = (TextView) findViewById(R.id.tv_no_payout_text);
            noPayoutBackground = findViewById(R.id.rl_no_payout_bkg);
            btnRetry = (Button) findViewById(R.id.btn_retry);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry runs the full reset below, which also clears the adapter.
                    reset();
                }
            });
            loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
            loadingIndicator.setVisibility(View.GONE);

            payoutList = (ListView) findViewById(R.id.lv_payouts);
            // The list shows this empty view whenever the adapter has no payouts.
            payoutList.setEmptyView(findViewById(R.id.rl_no_payout_item));

            payoutAdapter = new RewardInboxPayoutAdapter(context, new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate() {

                @Override
                public void getPage(Integer offset, Integer limit, boolean invalidated) {
                    // The invalidated flag is not passed on; each request uses only the limit and
                    // the offset.
                    core.rewardInboxManager.getRewardInbox(limit, offset, getRewardInboxCallback);
                }
            });

            payoutList.setAdapter(payoutAdapter);
            noPayoutItemText.setText(getResources().getString(R.string.no_payout));
        }
    }

    /**
     * Receives each page of payouts from rewardInboxManager; this field is referenced by the
     * delegate above, which does not call it during construction.
     */
    private RemoteClient.Callback<ImmutableList<RewardInbox>> getRewardInboxCallback = new RemoteClient.Callback<ImmutableList<RewardInbox>>() {
        @Override
        public void onSuccess(ImmutableList<RewardInbox> result) throws RemoteClient.FriendlyException {
            // A null result and an empty result are both handled as the last page.
            if (result != null && result.size() > 0) {
                payoutAdapter.addObjects(result);
                // There are more pages only when the page was full. For example, with a page size
                // of 20, 20 payouts keeps paging open and 5 closes it.
                boolean hasMore = (result.size() >= payoutAdapter.getPageSize()) ? true : false;
                payoutAdapter.setAreMorePages(hasMore);
                payoutList.setVisibility(RelativeLayout.VISIBLE);

            } else {
                payoutAdapter.setAreMorePages(false);
                // The no-payout background is shown even if earlier pages already filled the list.
                noPayoutBackground.setVisibility(RelativeLayout.VISIBLE);
            }

            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve reward inbox payouts: " + failure.friendlyMessage);

            // The toast and the retry button appear only if no payout has loaded yet, so a failed
            // later page keeps the earlier rows.
            if (payoutAdapter.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve payouts", Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(View.VISIBLE);
            }

            loadingIndicator.setVisibility(View.GONE);
            // The adapter also receives the failure, after the spinner is hidden.
            payoutAdapter.onFailure(failure);
        }
    };

    /**
     * Hides the retry button, the list and the no-payout background, shows the spinner and clears
     * the adapter, so the view starts over from an empty list.
     */
    public void reset() {
        btnRetry.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        payoutList.setVisibility(View.GONE);
        noPayoutBackground.setVisibility(View.GONE);
        payoutAdapter.reset();
    }
}

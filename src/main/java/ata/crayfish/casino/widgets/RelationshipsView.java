/*
 * Provides the abstract base for the list views of relationships. The constructor inflates a
 * shared layout, looks up the retry button, the spinner, the list and the no-item views, and sets
 * the list's empty view. Subclasses attach their own paginated adapter and fill the list from
 * their server callbacks. All of this setup runs only when the context is a MainActivity, so reset
 * relies on that case.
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

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

abstract public class RelationshipsView extends RelativeLayout {

    protected CasinoApplication core;
    protected Context context;

    protected TextView noRelationItemText;
    protected View noRelationBkg;
    protected Button btnRetry;
    protected ProgressBar loadingIndicator;
    protected ListView relationshipList;

    public RelationshipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // In any other context, core and the view fields stay null and nothing is inflated.
        if (context instanceof MainActivity) {
            core = CasinoApplication.sharedApplication;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_relationships_view, this, true);

            noRelationItemText = (TextView) findViewById(R.id.tv_no_relation_text);
            noRelationBkg = findViewById(R.id.rl_no_relation_bkg);
            btnRetry = (Button) findViewById(R.id.btn_retry);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry calls reset by virtual dispatch, so a subclass's override also runs,
                    // including the reset of its adapter.
                    reset();
                }
            });
            loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
            loadingIndicator.setVisibility(View.GONE);


            relationshipList = (ListView) findViewById(R.id.lv_relationships);
            // The list switches itself to this view whenever its adapter holds no items.
            relationshipList.setEmptyView(findViewById(R.id.rl_no_relation_item));

        }


    }

    /**
     * Puts the view into its loading state: the retry button, the list and the no-item background
     * are hidden and the spinner is shown. A server callback later reveals the list or the
     * background.
     */
    public void reset() {
        btnRetry.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        relationshipList.setVisibility(View.GONE);
        noRelationBkg.setVisibility(View.GONE);
    }

    public ListView getRelationshipList() {
        return relationshipList;
    }
}

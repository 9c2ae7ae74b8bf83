/*
 * Shows a FreeChipsDialog that displays a server bundle's description and relabels the store
 * button as REVIEW.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import ata.crayfish.models.ServerBundle;

import itembox.crayfish.x.R;

public class ReviewChipsDialog extends FreeChipsDialog {

    private final ServerBundle bundle;

    public ReviewChipsDialog(Context context, ServerBundle bundle, FreeChipsDialogListener listener) {
        super(context, listener);

        this.bundle = bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate has to run first, because it sets up the layout that the two
        // lookups below depend on.
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.tv_bundle_desc)).setText(bundle.description);
        ((Button) findViewById(R.id.btn_store)).setText("REVIEW");
    }
}

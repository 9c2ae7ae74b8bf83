/*
 * Shows a slot upgrade progress bar in a popup that the OK button, a touch outside or the back key
 * can close. Callers push values through updateProgress, which needs onCreate to have run first
 * because progressBar is assigned there. The bar starts flashing once progress reaches full.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ata.crayfish.casino.widgets.CustomProgressBar;

import itembox.crayfish.x.R;

public class SlotUpgradingDialog extends Dialog {

    public static final String TAG = SlotUpgradingDialog.class.getCanonicalName();

    private CustomProgressBar progressBar;
    private boolean shouldNotifyCancel = true;

    public SlotUpgradingDialog(Context context) {
        super(context, R.style.AppTheme_StartupNotice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_slot_upgrading);

        findViewById(R.id.btn_okay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlotUpgradingDialog.this.cancel();
            }
        });

        setCanceledOnTouchOutside(true);

        progressBar = (CustomProgressBar) findViewById(R.id.pb_progress);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void updateProgress(float progress) {
        progressBar.setProgress(progress, false);

        // A value above 0.999 counts as full, which tolerates float rounding, and the isFlashing
        // check keeps repeated calls from restarting the flash. For example, 1.0f starts the flash
        // once, while 0.999f does not start it.
        if (progress > .999f && !progressBar.isFlashing()) {
            progressBar.startFlash();
        }
    }
}

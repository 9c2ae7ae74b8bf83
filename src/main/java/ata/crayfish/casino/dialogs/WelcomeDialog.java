/*
 * Simple welcome popup that shows a caller-supplied message under a header image chosen by
 * `dialogType`, with a cancel button. It can also be closed by touching outside it.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import itembox.crayfish.x.R;

public class WelcomeDialog extends Dialog {

    public static final int JACKPOT = 1;
    public static final int DIAMOND = 2;
    public static final int COMMUNITY_BONUS = 3;
    /**
     * Both fields are fixed at construction and read once in `onCreate`.
     */
    private String message;
    private int dialogType;

    @SuppressWarnings("unused")
    private static final String TAG = JackpotDialog.class.getCanonicalName();

    public WelcomeDialog(Context context, String message, int dialogType) {
        super(context, R.style.AppTheme_ProfileModal);
        this.message = message;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must precede `setContentView`; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_welcome);

        ImageView headerImage = (ImageView) findViewById(R.id.welcome_header);

        // Only JACKPOT and COMMUNITY_BONUS replace the header; any other type, DIAMOND included,
        // keeps the layout's default image.
        switch (this.dialogType) {
            case JACKPOT: {
                headerImage.setImageResource(R.drawable.welcome_jackpot);
                break;
            }
            case COMMUNITY_BONUS: {
                headerImage.setImageResource(R.drawable.community_welcome);
                break;
            }
        }

        TextView welcomeMessage = (TextView) findViewById(R.id.tv_welcome_message);
        welcomeMessage.setText(this.message);

        View cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // `cancel()` dismisses the dialog and fires any registered cancel listener.
                cancel();
            }
        });

        // set the dialog to cancelable
        setCanceledOnTouchOutside(true);
    }
}

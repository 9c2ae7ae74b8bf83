/*
 * Shows a single offer: a thumbnail loaded from the offer's high-resolution URL, its title, the
 * required actions with the payout time, and the payout amount on the chips button. Tapping the
 * chips button passes the offer to the listener and closes the dialog. The exit button or a tap
 * outside closes it without telling the listener.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.core.util.Utility;
import ata.crayfish.casino.models.sponsorpay.Offer;

import com.loopj.android.image.SmartImageView;

import itembox.crayfish.x.R;

public class OfferDialog extends Dialog {
    private Offer offer;
    private OfferDialogListener listener;
    private TextView title, actions;
    private SmartImageView thumbnail;
    private CustomFontButton chipsBtn;

    public OfferDialog(Context context, Offer offer, OfferDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);

        this.offer = offer;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_offer);

        thumbnail = ((SmartImageView) findViewById(R.id.iv_offer_thumbnail));
        title = ((TextView) findViewById(R.id.tv_offer_title));
        actions = ((TextView) findViewById(R.id.tv_offer_actions));
        chipsBtn = ((CustomFontButton) findViewById(R.id.btn_offer_chips));

        findViewById(R.id.btn_offer_exit).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        this.setCanceledOnTouchOutside(true);

        // offer, its thumbnail and its timeToPayout must not be null, or these lines throw.
        thumbnail.setImageUrl(offer.thumbnail.hires);
        title.setText(offer.title);
        // For example, the actions "Install app" and a readable time of "1 day" give "Install app
        // (Payout in 1 day)".
        actions.setText(offer.requiredActions + " (Payout in " + offer.timeToPayout.readable + ")");
        chipsBtn.setText(Utility.formatDecimal(offer.payout, false));

        chipsBtn.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // With a null listener, the button does nothing and the dialog stays open.
                if (listener != null) {
                    listener.offerSelected(offer);
                    cancel();
                }
            }
        });
    }

    public interface OfferDialogListener {
        void offerSelected(Offer offer);
    }
}

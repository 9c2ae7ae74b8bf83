/*
 * Shows a modal that asks whether to send one item as a gift, either to a single user or to every
 * user id in a list passed in at construction. onCreate binds the views and prices the single-send
 * button. onStart then either hides the send-all section or prices it for the whole list. Either
 * send button disables both buttons, blocks dismissal and calls the item manager with its own
 * callback. On success the callback notifies the listener and closes this dialog and its parent;
 * on failure it restores the buttons and shows the server's message.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Item;
import ata.crayfish.models.packets.PacketSendGift;
import ata.crayfish.models.packets.PacketSendGifts;

import itembox.crayfish.x.R;

import java.util.List;

public class GiftDialog extends Dialog {

  /**
   * Log tag for the DebugLog calls in both callbacks.
   */
  private static final String TAG = GiftDialog.class.getCanonicalName();

  private Dialog parent;
  private Item item;
  private int userId;
  private String username;
  /**
   * Its size sets the send-all total, and the list itself is what the batch request sends.
   */
  private List<Integer> localUserIdsSnapshot;

  private CasinoApplication core;
  private GiftDialogListener listener;
  private ProgressBar loadingIndicator;

  private Button sendButton;
  private Button sendAllButton;
  private TextView promptAllLabel;
  private LinearLayout sendAllLayout;
  private ImageView sendAllDividor;

  /**
   * Reads CasinoApplication.sharedApplication here, so the application singleton must already be
   * set when the dialog is built.
   */
  public GiftDialog(Context context, Item item, int userId, String username, List<Integer> localUserIdsSnapshot) {
    super(context, R.style.AppTheme_ProfileModal);

    this.item = item;
    this.userId = userId;
    this.username = username;
    core = CasinoApplication.sharedApplication;
    this.localUserIdsSnapshot = localUserIdsSnapshot;
  }

  /**
   * Returns this so the caller can chain it with setParent before show.
   */
  public GiftDialog setGiftDialogListener(GiftDialogListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * The dialog to cancel along with this one after a successful send; it may stay null.
   */
  public GiftDialog setParent(Dialog parent) {
    this.parent = parent;
    return this;
  }

  /**
   * Runs after onCreate has bound sendAllButton and the other send-all views, which this method
   * relies on.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // A null list counts as one recipient, so the send-all section is hidden the same way as for a
    // one-id list.
    int localNumUserIds = (localUserIdsSnapshot != null) ? localUserIdsSnapshot.size() : 1;
    if (localNumUserIds<=1) {
      sendAllButton.setVisibility(View.GONE);
      sendAllLayout.setVisibility(View.GONE);
      promptAllLabel.setVisibility(View.GONE);
      sendAllDividor.setVisibility(View.GONE);
    } else {
      // Diamond pricing wins whenever pointsCost is positive; otherwise the chip cost is used. For
      // example, 3 ids and pointsCost 50 give a diamond button reading 150.
      if (item.pointsCost > 0) {
        sendAllButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.diamond_ic_small, 0, 0, 0);
        sendAllButton.setText(Utility.formatDecimal(item.pointsCost * localNumUserIds, false, true));
      } else {
        sendAllButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chips_ic_small, 0, 0, 0);
        sendAllButton.setText(Utility.formatDecimal(item.cost * localNumUserIds, false, true));
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_gift);

    loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
    loadingIndicator.setVisibility(View.GONE);

    sendButton = (Button) findViewById(R.id.btn_yes);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadingIndicator.setVisibility(View.VISIBLE);
        sendButton.setEnabled(false);
        sendAllButton.setEnabled(false);
        // Blocks back-key and outside-touch dismissal while the request is in flight, so the
        // callback finds the dialog still open.
        setDismissable(false);

        core.itemManager.sendItem(item.id, userId, true, sendGiftCallback);
      }
    });

    sendAllButton = (Button) findViewById(R.id.btn_send_all);
    sendAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadingIndicator.setVisibility(View.VISIBLE);
        sendButton.setEnabled(false);
        sendAllButton.setEnabled(false);
        setDismissable(false);
        if (core.currentLocalActivity != null)
          core.itemManager.sendItems(item.id, localUserIdsSnapshot, sendGiftTogetherCallback);
      }
    });

    View cancelButton = findViewById(R.id.btn_exit);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancel();
      }
    });

    // Outside-touch dismissal is on by default; setDismissable switches it off only during a send.
    setCanceledOnTouchOutside(true);

    core.assetManager.setDrawable((ImageView)findViewById(R.id.iv_item_icon),
                                  "item_large_" + item.id,
                                  R.drawable.gift_box_large);
    ((TextView)findViewById(R.id.tv_item_name)).setText(item.name.toUpperCase());
    ((TextView)findViewById(R.id.tv_item_desc)).setText(item.description);
    // Uses the same diamond-or-chips rule as onStart, but for a single recipient.
    if (item.pointsCost > 0) {
      sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.diamond_ic_small, 0, 0, 0);
      sendButton.setText(Utility.formatDecimal(item.pointsCost, false, true));
    } else {
      sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chips_ic_small, 0, 0, 0);
      sendButton.setText(Utility.formatDecimal(item.cost, false, true));
    }

    ((TextView)findViewById(R.id.tv_prompt)).setText(String.format("Send %s to %s", item.name, username));

    // These send-all views are bound last, yet onStart still finds them because onStart runs after
    // onCreate returns.
    promptAllLabel = (TextView) findViewById(R.id.tv_prompt_all);
    sendAllLayout = (LinearLayout) findViewById(R.id.ll_send_all);
    sendAllDividor = (ImageView) findViewById(R.id.iv_send_all_divider);
  }

  /**
   * Switches back-key cancel and outside-touch cancel together, so the two never disagree.
   */
  private void setDismissable(boolean dismissable) {
    setCancelable(dismissable);
    setCanceledOnTouchOutside(dismissable);
  }

  /**
   * Handles the reply to the batch send started by the send-all button.
   */
  private RemoteClient.Callback<PacketSendGifts> sendGiftTogetherCallback = new RemoteClient.Callback<PacketSendGifts>() {
    @Override
    public void onSuccess(PacketSendGifts response) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully sent gift together: " + response.toString());

      // Dismissal is restored even when the dialog is no longer showing; only the view updates
      // depend on isShowing.
      setDismissable(true);
      if (isShowing()) {
        loadingIndicator.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        sendAllButton.setEnabled(true);
        if (listener != null)
          listener.onGiftSent(item.id, userId, username);
        // Closes the dialog that opened this one, then this dialog itself.
        if (parent != null)
          parent.cancel();
        cancel();
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure error) {
      DebugLog.e(TAG, "Failed to send gift together: " + error.friendlyMessage);

      setDismissable(true);
      if (isShowing()) {
        loadingIndicator.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        sendAllButton.setEnabled(true);
        // Uses the server's friendlyMessage as the toast text and leaves the dialog open so the
        // user can retry.
        Toast.makeText(getContext(), error.friendlyMessage, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Handles the reply to the single-recipient send; it follows the same steps as the batch
   * callback.
   */
  private RemoteClient.Callback<PacketSendGift> sendGiftCallback = new RemoteClient.Callback<PacketSendGift>() {
    @Override
    public void onSuccess(PacketSendGift response) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully sent gift: " + response.toString());

      setDismissable(true);
      if (isShowing()) {
        loadingIndicator.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        sendAllButton.setEnabled(true);
        if (listener != null)
          listener.onGiftSent(item.id, userId, username);
        if (parent != null)
          parent.cancel();
        cancel();
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure error) {
      DebugLog.e(TAG, "Failed to send gift: " + error.friendlyMessage);

      setDismissable(true);
      if (isShowing()) {
        loadingIndicator.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        sendAllButton.setEnabled(true);
        Toast.makeText(getContext(), error.friendlyMessage, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Implemented by the caller to learn which item went to which user after a successful send.
   */
  public interface GiftDialogListener {
    public void onGiftSent(int itemId, int userId, String username);
  }
}

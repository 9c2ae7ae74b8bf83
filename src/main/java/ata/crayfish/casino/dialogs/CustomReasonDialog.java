/*
 * Builds a text-entry alert dialog whose Send button passes the typed reason, the stored action
 * and the target user id to the listener given at construction. Cancel closes the dialog without
 * calling the listener.
 */
package ata.crayfish.casino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import ata.common.widget.BaseDialogFragment;
import ata.crayfish.managers.ModeratorManager.ModeratorBehavior;

/**
 * Lets a moderator type a reason of their own for an action against a user, after choosing Custom
 * in ModeratorDialog. The typed text goes to the same listener as a canned reason.
 */
public class CustomReasonDialog extends BaseDialogFragment
{
    //Members
    private ModeratorBehavior action;
    private int targetUserId;
    private ModeratorDialog.ModeratorDialogListener mListener;

    /**
     * All three values are kept only in fields for the click handler, and the listener must be
     * non-null by the time Send is pressed.
     */
    public CustomReasonDialog(ModeratorBehavior action, int targetUserId, ModeratorDialog.ModeratorDialogListener mListener)
    {
        this.action = action;
        this.targetUserId = targetUserId;
        this.mListener = mListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the Send handler can read whatever text is in this field when it is clicked.
        final EditText reasonText = new EditText(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Enter a reason")
                .setView(reasonText)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent as typed: an empty field goes out as an empty string,
                        // and nothing trims or rejects it.
                        mListener.onSendModeratorAction(targetUserId, reasonText.getText().toString(), action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}

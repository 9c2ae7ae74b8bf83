package ata.crayfish.casino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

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

    private static final String ACTION = "ACTION";
    private static final String TARGET_USER_ID = "TARGET_USER_ID";

    public CustomReasonDialog(ModeratorBehavior action, int targetUserId, ModeratorDialog.ModeratorDialogListener mListener)
    {
        this.action = action;
        this.targetUserId = targetUserId;
        this.mListener = mListener;
        // A listening fragment is the target, so a dialog made again finds it.
        if (mListener instanceof Fragment) {
            setTargetFragment((Fragment) mListener, 0);
        }
    }

    /**
     * The constructor the framework calls when it makes the dialog again; onCreate restores the
     * action and user, and the listener is the target fragment.
     */
    public CustomReasonDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            action = (ModeratorBehavior) savedInstanceState.getSerializable(ACTION);
            targetUserId = savedInstanceState.getInt(TARGET_USER_ID);
            mListener = (ModeratorDialog.ModeratorDialogListener) getTargetFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable(ACTION, action);
        bundle.putInt(TARGET_USER_ID, targetUserId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText reasonText = new EditText(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Enter a reason")
                .setView(reasonText)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onSendModeratorAction(targetUserId, reasonText.getText().toString(), action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}

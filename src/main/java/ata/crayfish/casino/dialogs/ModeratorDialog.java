/*
 * Lets a moderator pick a reason for an action against a user. The short labels are the keys of
 * messageDict; picking one looks up the full comment for that label and passes it, together with
 * the target user id and the action, to onSendModeratorAction, while the Custom button calls
 * onCustomButton instead. onSaveInstanceState stores the map, action and user id, and onCreate
 * restores them when the framework rebuilds the dialog. On a rebuild, the listener is taken back
 * from the target fragment, which is set only when the listener passed in was a Fragment.
 */
package ata.crayfish.casino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ata.common.widget.BaseDialogFragment;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.managers.ModeratorManager.ModeratorBehavior;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModeratorDialog extends BaseDialogFragment
{
    //Members
    private ImmutableMap<String, String> messageDict;
    /**
     * Holds the keys in the map's iteration order, so the row index the builder reports maps
     * straight back to a label.
     */
    private String[] shortMessages;
    private ModeratorDialogListener mListener;
    private String comment;
    private ModeratorBehavior action;
    private int targetUserId;

    private ListView quickMessagesListView;
    private TextView commentTextView;
    private static CasinoApplication core;

    private static final String MESSAGES = "MESSAGES";
    private static final String ACTION = "ACTION";
    private static final String TARGET_USER_ID = "TARGET_USER_ID";

    public interface ModeratorDialogListener {
        void onSendModeratorAction(int targetUserId, String comment, ModeratorBehavior action);
        void onCustomButton(int targetUserId, ModeratorBehavior action);
    }

    public ModeratorDialog(ImmutableMap<String, String> messageDict, ModeratorBehavior action, int targetUserId, ModeratorDialogListener mListener)
    {
        this.messageDict = messageDict;
        core = CasinoApplication.sharedApplication;
        this.action = action;
        this.targetUserId = targetUserId;

        // The array is sized to the map and filled in key order; for example, a map with three
        // reasons gives labels at indexes 0, 1 and 2 in insertion order.
        shortMessages = new String[messageDict.size()];
        int i = 0;
        for( String shortMsg : this.messageDict.keySet() ){
            shortMessages[i] = shortMsg;
            i++;
        }

        this.mListener = mListener;
        // A listening fragment is the target, so a dialog made again finds it.
        if (mListener instanceof Fragment) {
            setTargetFragment((Fragment) mListener, 0);
        }
    }

    /**
     * The constructor the framework calls when it makes the dialog again; onCreate restores the
     * reasons, action and user, and the listener is the target fragment.
     */
    public ModeratorDialog() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // copyOf keeps the saved LinkedHashMap's order, so the rebuilt list shows the labels
            // in the same order as before.
            messageDict = ImmutableMap.copyOf((Map<String, String>) savedInstanceState.getSerializable(MESSAGES));
            shortMessages = messageDict.keySet().toArray(new String[0]);
            action = (ModeratorBehavior) savedInstanceState.getSerializable(ACTION);
            targetUserId = savedInstanceState.getInt(TARGET_USER_ID);
            mListener = (ModeratorDialogListener) getTargetFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The map is copied into a LinkedHashMap, which is Serializable and keeps the key order
        // that the list indexes depend on.
        bundle.putSerializable(MESSAGES, new LinkedHashMap<String, String>(messageDict));
        bundle.putSerializable(ACTION, action);
        bundle.putInt(TARGET_USER_ID, targetUserId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Choose a reason")
                .setItems(shortMessages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, used as an index into shortMessages to find the
                        // label and then its full comment.
                        comment = messageDict.get(shortMessages[which]);
                        mListener.onSendModeratorAction(targetUserId, comment, action);
                    }
                })
                .setNeutralButton("Custom", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCustomButton(targetUserId, action);
                    }
                });

        return builder.create();
    }
}

/*
 * Builds the form for creating a party, which costs points: a name, a description with a live byte
 * counter, and a toggle for visibility. Everything is built only when the context is a
 * MainActivity; in any other context the layout is not inflated and every view field stays null. A
 * click on create checks the name length and the user's points, shows the loading indicator, and
 * calls groupManager.createGroup with createGroupCallback. That callback clears the form on
 * success, and on failure shows the error and hides the indicator. The indicator's owner is
 * supplied through setProgressBarListener.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ProgressBarListener;

import itembox.crayfish.x.R;

public class CreateGroupView extends RelativeLayout {

    private final static String TAG = CreateGroupView.class.getCanonicalName();
    /**
     * Set only on the MainActivity path; the watcher and click handlers read it, so they exist
     * only when it is set.
     */
    private CasinoApplication core;
    
    private EditText name;
    private EditText description;
    private ToggleButton requestToJoinBtn;
    private Button createButton;
    
    private TextView error;
    private TextView createCost;
    
    private TextView groupDescriptionCount;
    private TextView groupDescriptionMaxCount;
    
    private ImageView background;
    
    /**
     * Optional; every use checks for null, so the form works without a loading indicator.
     */
    private ProgressBarListener listener;
    
    public CreateGroupView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity) {
            core = CasinoApplication.sharedApplication;
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.widget_create_group, this, true);

            background = (ImageView) findViewById(R.id.iv_background);

            name = (EditText) findViewById(R.id.et_group_name);
            description = (EditText) findViewById(R.id.et_group_description);
            requestToJoinBtn = (ToggleButton) findViewById(R.id.tb_request_to_join);
            createButton = (Button) findViewById(R.id.btn_create_group);
            
            error = (TextView) findViewById(R.id.tv_group_name_error);
            createCost = (TextView) findViewById(R.id.tv_create_group_cost);
            
            groupDescriptionCount = (TextView) findViewById(R.id.tv_group_description_count);
            groupDescriptionMaxCount = (TextView) findViewById(R.id.tv_group_description_max_count);
            groupDescriptionCount.setText("0");
            // Shown beside the live count, so with a limit of 140 the pair reads "0" and "/140".
            groupDescriptionMaxCount.setText("/" + core.groupManager.getGroupDescriptionMaxLength());
            requestToJoinBtn.setChecked(false);
            
            description.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit, including the setText("") after a successful create,
                    // which puts the count back to 0 and enables the button again.
                    String currString = s.toString();
                    updateGroupDescriptionCount(currString);
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            });

            createCost.setText(Utility.formatDecimal(core.groupManager.getGroupCreatePointCost(), false));
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String groupName = name.getText().toString();
                    // Only the exact empty string is rejected, so a name of spaces passes this
                    // check.
                    if ("".equals(groupName)) {
                        error.setText("Party name must not be blank.");
                        return;
                    } else {
                        // Counts bytes in the platform default charset, not characters, so three
                        // characters of two bytes each count as 6 against the limit.
                        int nameByteLength = groupName.getBytes().length;
                        if (nameByteLength > core.groupManager.getGroupNameMaxLength()) {
                            error.setText("Party name is too long.");
                            return;
                        }
                    }
                    // The old error is cleared only once the name passes both checks.
                    error.setText("");
                    
                    // Check if points is enough
                    if (core.currentUser.bankAccount.points < core.groupManager.getGroupCreatePointCost()) {
                        Toast.makeText(context, "Not enough diamonds.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    if (listener != null) {
                        // Only onFailure hides the indicator again; onSuccess leaves it to other
                        // code.
                        listener.setLoadingIndicatorVisibility(View.VISIBLE);
                    }
                    String groupDescription = description.getText().toString();
                    boolean isInvisible = requestToJoinBtn.isChecked();
                    core.groupManager.createGroup(
                            groupName,
                            groupDescription,
                            !isInvisible,
                            createGroupCallback);
                }
            });
            
            try {
                // If decoding the background runs out of memory, resource 0 leaves the view
                // without an image instead of crashing the layout.
                background.setImageDrawable(context.getResources().getDrawable(R.drawable.default_bg));
            } catch (OutOfMemoryError e) {
                background.setImageResource(0);
            }
        }
    }

    public void setProgressBarListener(ProgressBarListener listener) {
        this.listener = listener;
    }

    /**
     * Uses bytes like the name check: for example, 141 bytes against a limit of 140 turns the
     * count red and disables create until the text shrinks.
     */
    private void updateGroupDescriptionCount(String currText) {
        int currTextLength = currText.getBytes().length;
        groupDescriptionCount.setText(String.valueOf(currTextLength));
        if (currTextLength > core.groupManager.getGroupDescriptionMaxLength()) {
            groupDescriptionCount.setTextColor(getResources().getColor(R.color.red));
            createButton.setEnabled(false);
        } else {
            groupDescriptionCount.setTextColor(getResources().getColor(R.color.light_gray));
            createButton.setEnabled(true);
        }
    }
    
    /**
     * Field initialisers run before the constructor body, so this callback already exists when the
     * click handler passes it.
     */
    private RemoteClient.Callback<Void> createGroupCallback = new RemoteClient.Callback<Void>() {

        @Override
        public void onSuccess(Void nullValue) throws RemoteClient.FriendlyException {
            // Clearing the description fires the text watcher, which resets the counter.
            name.setText("");
            description.setText("");
            requestToJoinBtn.setChecked(false);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.e(TAG, failure.friendlyMessage.toString());
            // The server's friendly message replaces the name error line, so both kinds of error
            // share one TextView.
            error.setText(failure.friendlyMessage);
            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }
        
    };
}

/*
 * Shows and edits a group's ("party") settings: the description text and whether joining needs a
 * request. The layout is inflated only when the view sits in a MainActivity. setView must run
 * before any interaction, because it stores the baseline values and attaches all the click and
 * text listeners. Each edit recomputes a byte count and decides whether saving is allowed by
 * comparing against the baseline. Save sends one of three groupManager requests, and a successful
 * reply becomes the new baseline. Disband asks for confirmation first, and the optional listener
 * shows a loading indicator while either request is pending.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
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
import ata.core.dialogs.WebDialog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.GroupManagementFragment;
import ata.crayfish.casino.models.Group;

import itembox.crayfish.x.R;

public class GroupSettingsView extends RelativeLayout {
	/**
	 * Set only in the MainActivity branch of the constructor; in any other context this and every
	 * child view reference stay null.
	 */
	private CasinoApplication core;
	private Context context;
	private static final String TAG = GroupSettingsView.class.getCanonicalName();
	
	private GroupManagementFragment.GroupManagementFragmentListener listener;
	
	// Elements referenced while the view is set
	private ImageView background;
	private EditText description;
	private ToggleButton requestToJoinBtn;
	private TextView groupDescriptionCount;
	private TextView groupDescriptionMaxCount;
	private Button saveGroup;
	private Button disbandGroup;
	/**
	 * Baseline values: the last ones loaded by setView or confirmed by the server. The save button
	 * and the save handler both compare the current inputs against these two fields.
	 */
	private String groupDescription;
	private boolean groupAutoAcceptJoin;
	
	public GroupSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if(context instanceof MainActivity) {
			core = CasinoApplication.sharedApplication;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_group_settings, this, true);
			
			background = (ImageView) findViewById(R.id.iv_background);
			name = (TextView) findViewById(R.id.tv_group_name);
			description = (EditText) findViewById(R.id.et_group_description);
			requestToJoinBtn = (ToggleButton) findViewById(R.id.tb_request_to_join);
			saveGroup = (Button) findViewById(R.id.btn_save);
			disbandGroup = (Button) findViewById(R.id.btn_disband_group);
			groupDescriptionCount = (TextView) findViewById(R.id.tv_group_description_count);
			groupDescriptionMaxCount = (TextView) findViewById(R.id.tv_group_description_max_count);
			
			// Decoding the full background drawable can exhaust memory. On OutOfMemoryError the
			// image resource is set to 0, which clears it, so the view still builds without a
			// background.
			try {
				background.setImageDrawable(context.getResources().getDrawable(R.drawable.default_bg));
			} catch (OutOfMemoryError e) {
				background.setImageResource(0);
			}
		}
	}
	
	public void setListener(GroupManagementFragment.GroupManagementFragmentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Refreshes the byte counter and enables save only when the text fits within the limit and at
	 * least one value differs from the baseline. It is called by setView, by every toggle click
	 * and text change, and after a successful update.
	 */
	private void updateGroupDescriptionCountAndSaveButton() {
		// Counts bytes of the string in the platform default charset, not characters. With UTF-8,
		// "abc" gives 3 and "héllo" gives 6, so accented or emoji text reaches the limit sooner.
		int length = description.getText().toString().getBytes().length;
		groupDescriptionCount.setText(String.valueOf(length));
		
		// An over-long description turns the counter red and disables save, whatever the toggle
		// state.
		if(length > core.groupManager.getGroupDescriptionMaxLength()) {
			groupDescriptionCount.setTextColor(GroupSettingsView.this.getResources().getColor(R.color.red));
			saveGroup.setEnabled(false);
		} else {
			groupDescriptionCount.setTextColor(GroupSettingsView.this.getResources().getColor(R.color.light_gray));
			// The toggle is the inverse of auto-accept: checked means joining needs a request.
			// Example: with baseline autoAccept true and the toggle unchecked, false == !true
			// holds, so the setting counts as unchanged and save stays disabled.
			if(description.getText().toString().equals(groupDescription) && requestToJoinBtn.isChecked() == !groupAutoAcceptJoin) {
				saveGroup.setEnabled(false);
			} else {
				saveGroup.setEnabled(true);
			}
		}
	}
	
	private RemoteClient.Callback<Void> disbandGroupCallback = new RemoteClient.Callback<Void>() {
		@Override
		public void onSuccess(Void data) throws RemoteClient.FriendlyException {
			Toast.makeText(core, "Party disbanded successfully.", Toast.LENGTH_SHORT).show();
			// The notice manager is told about the deletion before the activity backs out of this
			// screen.
			core.noticeManager.groupDeleted();
			if(listener != null) {
				listener.setLoadingIndicatorVisibility(View.GONE);
			}
			((MainActivity)context).onBackPressed();
		}
		
		@Override
		public void onFailure(RemoteClient.Failure e) {
			Toast.makeText(core, e.friendlyMessage, Toast.LENGTH_LONG).show();
			if(listener != null) {
				listener.setLoadingIndicatorVisibility(View.GONE);
			}
		}
	};
	
	private RemoteClient.Callback<Group> updateGroupCallback = new RemoteClient.Callback<Group>() {
		@Override
		public void onSuccess(Group group) throws RemoteClient.FriendlyException {
			// The server's returned Group replaces the baseline before the recompute, so save
			// disables again until the next edit.
			groupDescription = group.description;
			groupAutoAcceptJoin = group.autoAcceptJoin;
			updateGroupDescriptionCountAndSaveButton();
			Toast.makeText(core, "Party details changed successfully.", Toast.LENGTH_SHORT).show();
			if(listener != null) {
				listener.setLoadingIndicatorVisibility(View.GONE);
				// Passes the confirmed values to the fragment listener so it can refresh its own
				// copy.
				listener.update(group.description, group.autoAcceptJoin);
			}
		}
		
		@Override
		public void onFailure(RemoteClient.Failure e) {
			Toast.makeText(core, e.friendlyMessage, Toast.LENGTH_LONG).show();
			if(listener != null) {
				listener.setLoadingIndicatorVisibility(View.GONE);
			}
		}
	};
	
	private TextView name;
	
	public void setView(final int groupId, final String groupName, String groupDescription, boolean groupAutoAcceptJoin) {
		this.groupDescription = groupDescription;
		this.groupAutoAcceptJoin = groupAutoAcceptJoin;
		name.setText(groupName);
		description.setText(groupDescription);
		// The toggle is stored inverted: a group with auto-accept on shows the toggle unchecked.
		requestToJoinBtn.setChecked(!groupAutoAcceptJoin);
		// The counter and its limit read together, e.g. "12" next to "/200" when the limit is 200.
		groupDescriptionMaxCount.setText("/" + core.groupManager.getGroupDescriptionMaxLength());
		updateGroupDescriptionCountAndSaveButton();
		
		requestToJoinBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {updateGroupDescriptionCountAndSaveButton();}
		});
		
		description.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateGroupDescriptionCountAndSaveButton();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		saveGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three outcomes, each as a separate request: only the join setting changed, only
				// the description changed, or both changed.
				if(description.getText().toString().equals(GroupSettingsView.this.groupDescription)) {
					if(requestToJoinBtn.isChecked() == !GroupSettingsView.this.groupAutoAcceptJoin) {
						// Nothing differs from the baseline, so it returns before any request is
						// sent or the loading indicator is shown.
						return;
					} else {
						// update auto join setting
						core.groupManager.setAutoAcceptJoinGroup(groupId, !requestToJoinBtn.isChecked(), updateGroupCallback);
					}
				} else {
					if(requestToJoinBtn.isChecked() == !GroupSettingsView.this.groupAutoAcceptJoin) {
						// update description
						core.groupManager.setDescription(groupId, description.getText().toString(), updateGroupCallback);
					} else {
						// update description and auto join setting
						core.groupManager.setDescriptionAndAutoAcceptJoin(groupId, description.getText().toString(), !requestToJoinBtn.isChecked(), updateGroupCallback);
					}
				}
				// Shown after a request is issued; both outcomes of updateGroupCallback hide it
				// again.
				if(listener != null) {
					listener.setLoadingIndicatorVisibility(View.VISIBLE);
				}
			}
		});
		
		disbandGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrayfishMessageDialog disbandDialog = new CrayfishMessageDialog(getContext(),
						new WebDialog.WebDialogListener() {
							@Override
							public void onRightButton(boolean dismiss) {
								// "YES" is the right button, and only it starts deletion. NO,
								// cancel and the bottom button do nothing, so the group is kept.
								core.groupManager.deleteGroup(groupId, disbandGroupCallback);
								if(listener != null) {
									listener.setLoadingIndicatorVisibility(View.VISIBLE);
								}
							}
							
							@Override public void onLeftButton(boolean dismiss) {}
							@Override public void onCancel(boolean dismiss) {}
							@Override public void onBottomButton(boolean dismiss) {}
						},
						"Disband Party",
						"Are you sure you want to disband this party? You won't be able to access it again.",
						"NO",
						"YES");
				
				disbandDialog.show();
			}
		});
	}
}

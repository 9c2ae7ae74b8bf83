/*
 * A plain Dialog that shows a message, a confirm button labelled with the action text and a cancel
 * button. Each button reports to the optional ConfirmationListener and then dismisses. A back
 * press or a touch outside cancels the dialog, which is registered as its own OnCancelListener and
 * reports that as onCancel too. The listener is read only when an event happens, so it can be set
 * before or after the dialog is shown.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import itembox.crayfish.x.R;

public class ConfirmationDialog extends Dialog implements DialogInterface.OnCancelListener {
	private static final String TAG = ConfirmationDialog.class.getCanonicalName();
	private final String message;
	private final String action;
	
	private ConfirmationListener mListener;
	
	public static abstract class ConfirmationListener {
		public abstract void onConfirm();
		public abstract void onCancel();
	}
	
	public ConfirmationDialog(Context context, String message, String action) {
		super(context, R.style.AppTheme_ProfileModal);
		this.message = message;
		this.action = action;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
		this.setCanceledOnTouchOutside(true);
		
		TextView messageView = (TextView) findViewById(R.id.tv_message);
		Button confirmButton = (Button) findViewById(R.id.btn_confirm);
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		
		messageView.setText(message);
		confirmButton.setText(action);
		
		confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onConfirm();
				dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onCancel();
				dismiss();
			}
		});
		
		// Registering itself as the cancel listener routes the back key and touches outside to the
		// listener's onCancel, not only the cancel button.
		this.setOnCancelListener(this);
	}
	
	public void setConfirmationListener(ConfirmationListener listener){
		mListener = listener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if(mListener != null)
			mListener.onCancel();
	}
	
}

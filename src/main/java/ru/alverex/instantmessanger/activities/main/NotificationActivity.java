/*
 * Shows the "message" string extra of the starting intent in an alert dialog, with no layout of
 * its own. onStart requests the dialog each time the activity becomes visible, and both the OK
 * button and cancelling, for example with the back key, dismiss the dialog and finish the
 * activity.
 */
package ru.alverex.instantmessanger.activities.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.alverex.R;

public class NotificationActivity extends Activity {	
	
	private static final int DIALOG_MESSAGE=  1;
	private TextView mMessage;
    
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			arg0.dismiss();
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// showDialog builds the dialog through onCreateDialog only the first time and reuses it
		// afterwards, so its message comes from the intent seen at first build.
		showDialog(DIALOG_MESSAGE);	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		final Intent intent = getIntent();
		
		switch (id) {	
		case DIALOG_MESSAGE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.string_mailru_mobile_agent);
			builder.setMessage(intent.getStringExtra("message"));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();					
				}
			});
			dialog = builder.create();
			dialog.setOnCancelListener(onCancelListener);
			break;
		// Any other id yields a null dialog.
		default:
			break;
		}
		return dialog;
	}
}

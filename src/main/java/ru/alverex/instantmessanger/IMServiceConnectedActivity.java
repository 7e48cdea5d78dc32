/*
 * Base activity that binds to the running IMService in onStart, shows a loading dialog until the
 * service is connected and initialized, and forwards every service message to the subclass.
 * handleIMServiceConnectedAndInitialized runs right at connect if the service is already
 * initialized, or otherwise when the initialization message arrives later.
 */
package ru.alverex.instantmessanger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import ru.alverex.R;

public abstract class IMServiceConnectedActivity extends Activity {

	protected IMServiceInterface mIMService;
	
	private ProgressDialog mProgressDialog;
	
	protected final Handler mImServiceHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A service that was still initializing at connect reports the end with message 1.
			if(msg.what == IMServiceInterface.MESSAGE_SERVICE_INITIALIZED) {
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				handleIMServiceConnectedAndInitialized();
			}
			// Every message, including the initialization one, also reaches the subclass handler.
			handleMessageFromSerivce(msg);
		}
		
	};
	
	protected final ServiceConnection mImServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only for a binder from the same process.
			mIMService = ((IMService.LocalBinder)service).getService();
			
			mIMService.registerListener(mImServiceHandler);
			
			// If the service is not yet initialized, the dialog stays up until message 1, and
			// handleIMServiceConnectedAndInitialized is called then.
			if(mIMService.isImServiceInitialized()) {
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				handleIMServiceConnectedAndInitialized();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
	};
	
	protected abstract void handleMessageFromSerivce(Message msg);
	protected abstract void handleIMServiceConnectedAndInitialized();
	
	@Override
	protected void onDestroy() {
		// The listener is removed before unbinding so the service stops posting to this activity's
		// handler.
		if(mIMService != null) {
			mIMService.unregisterListener(mImServiceHandler);
		}
		
		// unbindService throws IllegalArgumentException when the activity was never bound, and the
		// catch absorbs it.
		try {
			unbindService(mImServiceConnection);
		}catch(IllegalArgumentException ex) {
			
		}
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(mIMService == null) {
			// Flag 0 omits BIND_AUTO_CREATE, so this connects only to a service that is already
			// running.
			bindService(new Intent(this, IMService.class), mImServiceConnection, 0);
			if(mProgressDialog == null) {
				Resources res = getResources();
				mProgressDialog = ProgressDialog.show(this, res.getString(R.string.string_mailru_mobile_agent), res.getString(R.string.loading), true);
			}
		}
	}
}

/*
 * Drives automatic reconnection of one profile on a main-thread Handler, using three states:
 * connected, disconnected and connecting. A report of a connection or of a deliberate disconnect
 * resets the counter and cancels any pending attempt. A connection lost while connected switches
 * to connecting and schedules an attempt. Each attempt either notices the profile is back, asks it
 * to reconnect, or after the retry limit gives up and disconnects it.
 */
package ru.alverex.instantmessanger;

import android.os.Handler;

import java.io.IOException;

public class IMProfileReconectionManager {
	
	private static final String TAG = "IMProfileReconectionManager";
	
	private static final boolean ENABLED = true;
	
	private static final int RECONNECTION_RETRY_COUNT = 150;
	private static final int RECONNECTION_TIMEOUT = 2*60*1000;
	private static final int RECONNECTION_TIMEOUT_SEC = 10;
	
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_DISCONNECTED = 2;
	private static final int STATE_CONNECTING = 3;
	
	private IMProfile mIMImProfile;
	private IMService mImService;
	
	private int mState = STATE_DISCONNECTED;
	
	private int mRetryCount;
	
	public IMProfileReconectionManager(IMProfile imProfile,IMService imService) {
		mIMImProfile = imProfile;
		mImService = imService;
		
	}
	
	private void stopReconnecting() {
		mReconnectHandler.removeCallbacks(mTryReconnectTask);
	}
	
	/**
	 * Any pending attempt is removed first so only one is queued. Retries 0 to 12 wait 10 s, 13 to
	 * 47 wait 20 s, and 48 or more wait 30 s; with mRetryCount 20 the attempt runs after 20000 ms.
	 */
	private void startReconnecting() {
		
		mReconnectHandler.removeCallbacks(mTryReconnectTask);
		// delay between attempts grows with the number of retries
		int span = 10000;
		if(mRetryCount > 12 && mRetryCount < 48) span = 20000;
		else
		if(mRetryCount >= 48) span = 30000;
		    
		mReconnectHandler.postDelayed(mTryReconnectTask, span);	
	}
	
	public void handleIMProfileConnected() {
		mState = STATE_CONNECTED;
		mRetryCount = 0;
		stopReconnecting();
	}
	
	/**
	 * Loss reports in the disconnected state are ignored, so a deliberate disconnect does not
	 * start retries.
	 */
	public void handleIMProfileConnectionLost() {
		if(mState == STATE_CONNECTED) {
			mState = STATE_CONNECTING;
			mRetryCount = 0;
			startReconnecting();
		}else if(mState == STATE_CONNECTING) {
			startReconnecting();
		}
	}
	
	public void handleIMProfileDisconnected() {
		mState = STATE_DISCONNECTED;
		mRetryCount = 0;
		stopReconnecting();
	}
	
	public boolean isReconnectionInProgress() {
		return mState == STATE_CONNECTING;
	}
	
	private Handler mReconnectHandler = new Handler();
	
	/**
	 * The task reposts itself only after a skipped attempt; otherwise the next attempt comes only
	 * from a later connection-lost report.
	 */
	private Runnable mTryReconnectTask = new Runnable() {
		
		@Override
		public void run() {
			if(mState == STATE_CONNECTING) {
				if(mIMImProfile.isConnectedToServer()) {
					mState = STATE_CONNECTED;
					mRetryCount = 0;
				}else {
					// The old count is compared before the increment, so attempts run at counts 0
					// through 149 and the run after the 150th attempt gives up.
					if(mRetryCount++ < RECONNECTION_RETRY_COUNT) {
						try {
							//reconnecting
							if(mIMImProfile.getImProfileType() == IMProfile.IMPROFILE_TYPE_ICQ) {
								// An ICQ profile reconnects only when this setting is off or an
								// MRIM profile is connected; otherwise the attempt is postponed
								// but still counted.
								boolean algInUse = mImService.getAppGlobalSettingsIcqC1AlgorithmIsOn();
								int connectedMrimProfilesCount = mImService.getImProfilesConnectedCountByType(IMProfile.IMPROFILE_TYPE_MRIM);
								if(!algInUse || connectedMrimProfilesCount > 0) mIMImProfile.startReconnectintToServer();
								else startReconnecting();
							}else {
								mIMImProfile.startReconnectintToServer();
							}
						} catch (IOException e) {
						}
					}
					else {
						mState = STATE_DISCONNECTED;
						mRetryCount = 0;
						
						mIMImProfile.handleReconnectionManagerMaxRetryExided();
						mIMImProfile.disconnectFromServer();
					}	
				}
			}
		}
		
	};
}

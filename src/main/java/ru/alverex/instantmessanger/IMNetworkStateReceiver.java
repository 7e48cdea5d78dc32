package ru.alverex.instantmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registers itself for connectivity changes when constructed and keeps the Wi-Fi and mobile state,
 * read from ConnectivityManager at construction and on every change. It is never unregistered.
 */
public class IMNetworkStateReceiver extends BroadcastReceiver {

	private IMService mImService;
	private boolean mWifiActive;
	private boolean mMobileActive;

	public IMNetworkStateReceiver(IMService imService) {
		mImService = imService;
		updateNetworkState();
		imService.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateNetworkState();
		mImService.handleNetworkStateChanged(mWifiActive, mMobileActive);
	}

	public boolean getNotworkStateWifiActive() {
		return mWifiActive;
	}

	public boolean getNotworkStateMobileActive() {
		return mMobileActive;
	}

	private void updateNetworkState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mImService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mWifiActive = wifi != null && wifi.isConnected();
		mMobileActive = mobile != null && mobile.isConnected();
	}
}

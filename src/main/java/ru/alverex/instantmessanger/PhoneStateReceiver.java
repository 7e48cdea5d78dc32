/*
 * Turns system phone-state and ringer-mode broadcasts into intents that start IMService, each
 * carrying boolean extras that say whether sounds or vibration should be muted.
 */
package ru.alverex.instantmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
	public static final String DISABLE_SOUNDS_DUETO_ACTIVE_CALL_EXTRA = "disable_sounds_dueto_active_call"; // value of extra - boolean
	public static final String DISABLE_SOUNDS_DUETO_ACTIVE_CALL_INTENT = "ru.alverex.instantmessanger.DISABLE_SOUNDS_ACTIVE_CALL";

	public static final String DISABLE_SOUNDS_RINGER_MODE_INTENT = "ru.alverex.instantmessanger.DISABLE_SOUNDS_RINGER_MODE";
	public static final String DISABLE_SOUNDS_SILEN_MODE_EXTRA = "disable_sounds"; // value of extra - boolean
	public static final String DISABLE_VIBRO_SILEN_MODEL_EXTRA = "disable_vibro"; // value of extra - boolean

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The literal string is the value of TelephonyManager.ACTION_PHONE_STATE_CHANGED.
		if(action.equals("android.intent.action.PHONE_STATE")){
			TelephonyManager t = (TelephonyManager)context.getSystemService("phone");
	        int callState = t.getCallState();
	        // Only idle gives false, so the end of a call sends an explicit false rather than
	        // nothing.
	        boolean disableSoundDueToActiveCall = ((callState == TelephonyManager.CALL_STATE_OFFHOOK) || (callState == TelephonyManager.CALL_STATE_RINGING));
	        Intent serviceIntent = new Intent(context, IMService.class);
	        serviceIntent.setAction(DISABLE_SOUNDS_DUETO_ACTIVE_CALL_INTENT);
	        serviceIntent.putExtra(DISABLE_SOUNDS_DUETO_ACTIVE_CALL_EXTRA, disableSoundDueToActiveCall);
	        // startService creates the service if needed and delivers the intent to it.
	        context.startService(serviceIntent);
		}else if(action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)){
	        Intent serviceIntent = new Intent(context, IMService.class);
	        serviceIntent.setAction(DISABLE_SOUNDS_RINGER_MODE_INTENT);
	        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
	        int ringerMode = audioManager.getRingerMode();
	        // Silent turns off both sounds and vibration, and vibrate turns off only sounds. Every
	        // other mode sends false for both. Each branch sets both extras, so neither is ever
	        // left absent.
	        if(ringerMode == AudioManager.RINGER_MODE_SILENT ){
	        	serviceIntent.putExtra(DISABLE_SOUNDS_SILEN_MODE_EXTRA, true);
	        	serviceIntent.putExtra(DISABLE_VIBRO_SILEN_MODEL_EXTRA, true);
	        }else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE){
	        	serviceIntent.putExtra(DISABLE_SOUNDS_SILEN_MODE_EXTRA, true);
	        	serviceIntent.putExtra(DISABLE_VIBRO_SILEN_MODEL_EXTRA, false);
        	} else{
	        	serviceIntent.putExtra(DISABLE_SOUNDS_SILEN_MODE_EXTRA, false);
	        	serviceIntent.putExtra(DISABLE_VIBRO_SILEN_MODEL_EXTRA, false);
	        }
	        context.startService(serviceIntent);
		}
	}
}

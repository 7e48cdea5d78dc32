package ru.alverex.instantmessanger;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import ru.alverex.R;

/**
 * Plays the sound of an IMService event, if the event has one and its preference is on. The
 * player uses MediaPlayer's default stream, STREAM_MUSIC, and is released when it completes.
 */
public class TMedia {

	private SharedPreferences mSharedPreferences;

	public TMedia(IMService imService) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(imService);
	}

	public void playEvent(IMService imService, String event) {
		int soundId;
		String preferenceKey;
		if ("receivedTextMessage".equals(event)) {
			soundId = R.raw.sound_incomingmsg;
			preferenceKey = "preference_sounds_incoming_message";
		} else if ("sendingTextMessage".equals(event)) {
			soundId = R.raw.sound_outgoingmsg;
			preferenceKey = "preference_sounds_outgoing_message";
		} else if ("handleIMContactOnline".equals(event)) {
			soundId = R.raw.sound_useronline;
			preferenceKey = "preference_sounds_contact_online";
		} else if ("handleIMContactOffline".equals(event)) {
			soundId = R.raw.sound_useroffline;
			preferenceKey = "preference_sounds_contact_offline";
		} else {
			return;
		}
		if (!mSharedPreferences.getBoolean(preferenceKey, true)) {
			return;
		}
		// create returns null when the sound cannot be prepared.
		MediaPlayer mediaPlayer = MediaPlayer.create(imService, soundId);
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		}
	}
}

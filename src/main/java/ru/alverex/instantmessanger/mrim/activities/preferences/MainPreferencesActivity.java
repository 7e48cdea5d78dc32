/*
 * Settings screen whose entries come from the mainpreferences XML resource; while it is in front,
 * the volume keys adjust the music stream.
 */
package ru.alverex.instantmessanger.mrim.activities.preferences;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.alverex.R;

public class MainPreferencesActivity extends PreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.mainpreferences);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }
}

/*
 * Shows a grid of smileys and returns the chosen one's text pattern to the caller. onCreate reads
 * intent extras to pick either window blur or a dark theme with a custom background, then
 * optionally a fullscreen theme. It then fills the grid from IMSmileysSelectAdapter. Tapping an
 * item sets RESULT_OK with a "smileyPattern" extra and finishes.
 */
package ru.alverex.instantmessanger.mrim.activities.smileys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import ru.alverex.R;
import ru.alverex.util.externalResourses;

public class IMSmilesSelectActivity extends Activity {

	private IMSmileysSelectAdapter mImSmileysSelectAdapter;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        boolean isBlurEnabled =
                getIntent().getBooleanExtra("is_blur_enabled", false);
        if (isBlurEnabled) {
            final int flagBlurBehind = WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            getWindow().setFlags(flagBlurBehind, flagBlurBehind);
        }

		// The dark theme is used exactly when blur is off, so the fullscreen branch below picks
		// the black or the wallpaper variant to match.
		boolean isDarkTheme = !isBlurEnabled;
		if (isDarkTheme) {
			setTheme(android.R.style.Theme_Black_NoTitleBar);
			getWindow().setBackgroundDrawable(externalResourses.filter(externalResourses.smileys_window_bg));
		}
		
		if (getIntent().getBooleanExtra("mp_fullscreen", false)) {
			setTheme(isDarkTheme ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
		}
		
		// Themes are set before super.onCreate and setContentView so that they apply to the
		// inflated views.
		super.onCreate(savedInstanceState);

		// setting smileys select activity content
		setContentView(R.layout.smileyes_select);
		GridView smilesSelect = (GridView)findViewById(R.id.smileys_select);
		mImSmileysSelectAdapter =  new IMSmileysSelectAdapter(this)	;
		smilesSelect.setAdapter(mImSmileysSelectAdapter);
		smilesSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				
				/* return result */
				Intent intent = new Intent().putExtra("smileyPattern", mImSmileysSelectAdapter.getSmileysTextPatternByPosition(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}

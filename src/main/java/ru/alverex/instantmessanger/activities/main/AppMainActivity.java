package ru.alverex.instantmessanger.activities.main;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import ru.alverex.R;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;

public class AppMainActivity extends TabActivity {

	private static final String TAG = "AppMainActivity";
	private static final boolean E = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setBackgroundDrawable(getResources().getDrawable(2130837668));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.immainwindow);
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, ContactListActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("contacts").setIndicator("Контакты",res.getDrawable(R.drawable.ic_tab_cotnacts))
		              .setContent(intent).setContent(intent);
		tabHost.addTab(spec);		

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, NotImplementedActivity.class);

		// Do the same for the other tabs
		spec = tabHost.newTabSpec("mail").setIndicator("Почта",res.getDrawable(R.drawable.ic_tab_mail))
		              .setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTabByTag("contacts");
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}

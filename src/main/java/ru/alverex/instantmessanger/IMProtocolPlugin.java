/*
 * Abstract base for a protocol plugin tied to the IM service that reports its type and caches one
 * preference flag.
 */
package ru.alverex.instantmessanger;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class IMProtocolPlugin {

	public static final int IMPROTOCOLPLUGIN_TYPE_MRIM = 1;
	public static final int IMPROTOCOLPLUGIN_TYPE_ICQ = 2;
	
	protected IMService mImService;
	protected boolean xEnabled;
	
	public IMProtocolPlugin(IMService imService) {
		mImService = imService;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mImService);
		// Read once at construction with a default of true, so later changes to "mp_cl_x" are not
		// seen by an existing plugin.
		xEnabled = sp.getBoolean("mp_cl_x", true);
	}
	
	public abstract int getImProtocolPluginType();
	
}

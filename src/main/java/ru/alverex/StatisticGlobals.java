package ru.alverex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import ru.alverex.util.Util;

public abstract class StatisticGlobals {
    private static final String PREFS_NAME_STAT_GUID = "statguid";
    private static final String PREFS_NAME_STAT_ID = "statid";
    private static final String PREFS_NAME_STAT_STARTUPCOUNT = "statstartup";
    private static final String PREFS_NAME_STAT_SCREENSIZE = "statscr";

    public static final String generateStatGuid(String statid) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < 2; i++) {
            long bits = (i == 0) ? System.currentTimeMillis() : (long) Util.getRandomInt() << 32 | Integer.parseInt(statid);
            // 16 lowercase hex digits per 64-bit value
            for (int k = 0; k < 64; k += 4) {
                int a = (int) (bits >>> 60 - k) & 0xf;
                out.append((char) (a + (a < 10 ? '0' : 'W')));
            }
        }

        return out.toString();
    }

    private static final String generateStatId() {
        int id = 0;
        while (id <= 106) {
            id = Util.getRandomInt();
        }
        return Integer.toString(id);
    }

    public static final String getScreenSize(SharedPreferences prefs) {
        return prefs.getString(PREFS_NAME_STAT_SCREENSIZE, null);
    }


    public static final int getStartupCount(SharedPreferences prefs) {
        return prefs.getInt(PREFS_NAME_STAT_STARTUPCOUNT, 1);
    }

    public static final String getStatGUID(SharedPreferences prefs) {
        String statguid = prefs.getString(PREFS_NAME_STAT_GUID, null);
        if (statguid == null) {
            statguid = generateStatGuid(getStatID(prefs));
            Editor edit = prefs.edit();
            edit.putString(PREFS_NAME_STAT_GUID, statguid);
            edit.commit();
        }
        return statguid;
    }

    public static final String getStatID(SharedPreferences prefs) {
        String statid = prefs.getString(PREFS_NAME_STAT_ID, null);
        if (statid == null) {
            statid = generateStatId();
            Editor edit = prefs.edit();
            edit.putString(PREFS_NAME_STAT_ID, statid);
            edit.commit();
        }
        return statid;
    }

    public static final void incrementStartupCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = prefs.edit();
        int count = prefs.getInt(PREFS_NAME_STAT_STARTUPCOUNT, 1);
        edit.putInt(PREFS_NAME_STAT_STARTUPCOUNT, count + 1);
        edit.commit();
    }

    public static final void setScreenSizeIfEmpty(Context context, int scrwidth, int scrheight) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = prefs.edit();

        String s = (new StringBuffer()).append(String.valueOf(scrwidth))
                .append('x').append(String.valueOf(String.valueOf(scrheight))).toString();

        edit.putString(PREFS_NAME_STAT_SCREENSIZE, s);
        edit.commit();
    }

}

package com.briveria.metaldetector;

import android.content.Context;
import android.content.SharedPreferences;

public class Container {

    public static Context overallCtx;
    public static int rot_x = 0;
    public static Soundn Soundn;
    public static String hc = "";
    public static String lastActivity = "";

    /**
     * Counts one visit of the given screen in the SharedPreferences file that hc names.
     */
    public static void doHC(String screen) {
        SharedPreferences visits = overallCtx.getSharedPreferences(hc, 0);
        visits.edit().putInt(screen, visits.getInt(screen, 0) + 1).commit();
    }
}

/*
 * Keeps the user's login token, id and a few flags in static fields mirrored from the preferences
 * file named by PREF_NAME. loadUserInfo copies every stored key into the fields and must run
 * before the getters reflect saved values; until then they return the defaults declared here. Each
 * save method writes with a synchronous commit and then updates the matching field, so the fields
 * and the file stay in step.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPrefs {
	public static String PREF_NAME = "user_info";
	
	public static String token = "";
	public static long uid = 0;
	public static long newBottleId = 0;
	public static boolean popPrivate = false;
	public static int sceneOption = 0;

	public static boolean openCsj = false;
	public static boolean splashCsj = false;
	public static boolean streamCsj = false;
	
	public static void loadUserInfo(Context c)	{
		// Mode 0 is Context.MODE_PRIVATE; missing keys fall back to the same defaults the fields
		// start with.
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		token = sp.getString("token", "");
		uid = sp.getLong("uid", 0);
		newBottleId =  sp.getLong("newbottleid", 0);
		popPrivate = sp.getBoolean("pop_private", false);
		sceneOption = sp.getInt("scene_option", 0);
		openCsj = sp.getBoolean("open_csj", false);
		splashCsj = sp.getBoolean("splash_csj", false);
		streamCsj = sp.getBoolean("stream_csj", false);

	}

	/**
	 * Only changed flags are put into the editor and copied to the fields; commit still runs when
	 * none changed, writing nothing new.
	 */
	public static void saveCsjSettings(Context c, boolean open, boolean splash, boolean stream) {
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor se = sp.edit();
		if (openCsj != open) {
			se.putBoolean("open_csj", open);
			openCsj = open;
		}
		if (splashCsj != splash) {
			se.putBoolean("splash_csj", splash);
			splashCsj = splash;
		}
		if (streamCsj != stream) {
			se.putBoolean("stream_csj", stream);
			streamCsj = stream;
		}
		se.commit();
	}
	
	public static boolean savePopPrivate(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor se = sp.edit();
		se.putBoolean("pop_private", true);
		se.commit();
		popPrivate = true;
		return true;
	}

	public static boolean saveSceneOption(Context c, int type) {
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor se = sp.edit();
		se.putInt("scene_option", type);
		se.commit();
		sceneOption = type;
		return true;
	}

	public static boolean saveNewBottleId(Context c, long id) {
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor se = sp.edit();
		se.putLong("newbottleid", id);
		se.commit();
		newBottleId = id;
		return true;
	}

	public static boolean saveLoginInfo(Context c, String t, long u)	{
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor se = sp.edit();
		se.putString("token", t);
		se.putLong("uid", u);
		se.commit();
		uid = u;
		token = t;
		return true;
	}
	
	/**
	 * Every key in the file is removed, but only uid and token are reset in memory; the other
	 * fields keep their values until loadUserInfo runs again, which then yields the defaults.
	 */
	public static boolean clearUserInfo(Context c)	{
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor se = sp.edit();
		se.clear();
		se.commit();
		uid = 0;
		token = "";
		return true;
	} 
	
	public static long getUid()	{
		return uid;
	}

	public static String getToken()	{
		return token;
	}
	public static int getSceneOption()	{
		return sceneOption;
	}

	public static boolean isPopPrivate() {
		return popPrivate;
	}

	public static boolean isStreamCsj() {
		return streamCsj;
	}

	public static boolean isSplashCsj() {
		return splashCsj;
	}

	public static boolean isOpenCsj() {
		return openCsj;
	}

	public static long getNewBottleId() {
		return newBottleId;
	}
}

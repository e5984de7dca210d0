/*
 * Wraps the private "CONFIG" preferences file with a string read, a string write and an int read,
 * and names the keys stored in it.
 */
package com.jalrevan.balloondef;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	Context ctx;
	SharedPreferences sp;
	
	
	/**
	 * Key names used in CONFIG; writeSharedPreferences stores every value under them as a string.
	 */
	public static final String GA_ID = "ga_id";
	public static final String USER_ID = "uid";
	public static final String EARN_POINT = "earn_point";
	public static final String REF_POINT = "ref_point";
	public static final String MIN_EARN_POINT = "min_earn_point";
	public static final String REF_BONUS = "ref_bonus";
	public static final String REF_ID = "ref_id";
	public static final String POINTS = "points";
	
	public static final String IMEI = "phone_id";
	public static final String ANDROID_ID= "android_id";
	
	public MySharedPreferences(Context ctx){
		this.ctx = ctx;
		sp = ctx.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
	}
	
	
	public String getString(String key){
		
		// Returns null when the key is absent.
		return sp.getString(key, null);
	}
	
	public void writeSharedPreferences(String key, String value){
		// commit writes synchronously, blocking the calling thread until the file is saved.
		sp.edit().putString(key, value).commit();
	}
	
	/**
	 * Reads only values stored as ints; if the key holds a string, sp.getInt throws
	 * ClassCastException.
	 */
	public Integer getInt(String key){
		// returns 0 if shared preference not exist
		
		return sp.getInt(key, 0);
	}
	

}

/*
 * Static helpers that read device identifiers, a build description, the user's country and the
 * app's version code from Android system services. Failed lookups fall back: the country becomes
 * an empty string and the version code becomes 0.
 */
package com.jalrevan.balloondef;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceUtils {
	
	public static String getDeviceId(Context ctx) {
		// The per-device ANDROID_ID value from the secure settings table.
		return Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getPhoneId(Context ctx)
	{   
	    TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
	    // TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission.
	    return tm.getDeviceId(); 
	}
	
	public static String getSystemInfo(){
		
		String info = "";
		// Produces one line such as "OS Version: <kernel>(<incremental>) - OS API Level: 19 -
		// Device: …"; on Android, os.version is the kernel version.
		info+="OS Version: "+System.getProperty("os.version") + "(" +Build.VERSION.INCREMENTAL + ")";
		info+= " - OS API Level: " + Build.VERSION.SDK_INT;
		info+= " - Device: " + Build.DEVICE;
		info+= " - Model (and Product): " +Build.MODEL + " ("+ Build.PRODUCT + ")";
		
		return info;
	}
	
	public static  String getUserCountry(Context ctx) {
		
        String country = "";
        try {
            final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            
            // from SIM
            final String simCountry = tm.getSimCountryIso();
            // The SIM country is preferred, and only a two-letter ISO code is accepted; Locale.US
            // keeps locale-specific case rules from changing the letters.
            if (simCountry != null && simCountry.length() == 2) {
                country = simCountry.toUpperCase(Locale.US);
            }
            
            // not from sim
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { 
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { 
                    country = networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        
       
        return country;
    }
	
	/**
	 * The version code comes from this app's own package info; if the package is not found the
	 * result is 0. It is returned boxed as an Integer.
	 */
	public static  Integer getVersionCode(Context ctx){
		
		int v;
		try {
			v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			v = 0;
		}
		
		return v;
	}
}

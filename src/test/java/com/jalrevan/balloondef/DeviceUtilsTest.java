/*
 * Unit tests of DeviceUtils and MySharedPreferences, using Robolectric's application and its
 * telephony shadow to set the SIM and network country, the phone type and the device id.
 */
package com.jalrevan.balloondef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

	@Test
	public void countryComesFromTheSimElseFromANonCdmaNetworkElseIsEmpty() {
		// The SIM country wins over the network country and is returned upper-case.
		phone.setSimCountryIso("de");
		phone.setNetworkCountryIso("fr");
		assertEquals("DE", DeviceUtils.getUserCountry(app));

		// With no SIM country, a GSM network's country is used.
		phone.setSimCountryIso("");
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals("FR", DeviceUtils.getUserCountry(app));

		// On CDMA the network country is not used, which gives an empty string.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("", DeviceUtils.getUserCountry(app));

		// An empty network country on GSM also gives an empty string.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		phone.setNetworkCountryIso("");
		assertEquals("", DeviceUtils.getUserCountry(app));
	}

	@Test
	public void versionCodeIsTheManifests() {
		assertEquals(Integer.valueOf(1), DeviceUtils.getVersionCode(app));
	}

	@Test
	public void phoneIdIsReadWithThePermission() {
		// READ_PHONE_STATE is granted before the id is read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.setDeviceId("356938035643809");
		assertEquals("356938035643809", DeviceUtils.getPhoneId(app));
	}

	@Test
	public void preferencesKeepStringsAndGiveZeroForAnAbsentInt() {
		// Written through one instance and read through a new one, so the value must come from the
		// stored preferences.
		new MySharedPreferences(app).writeSharedPreferences(MySharedPreferences.USER_ID, "user-7");
		MySharedPreferences prefs = new MySharedPreferences(app);
		assertEquals("user-7", prefs.getString(MySharedPreferences.USER_ID));
		// POINTS was never written, so the absent int must read as 0.
		assertEquals(Integer.valueOf(0), prefs.getInt(MySharedPreferences.POINTS));
	}
}

package com.alrevio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

/**
 * What the SDK knows of the app and the device: the app key, the advertising id with its
 * limit-ad-tracking flag, the client type and the user id.
 */
class AlrevioDeviceInfo {

    interface Listener {
        void onFinished();
    }

    private static AlrevioDeviceInfo instance = null;
    static String clientType = null;

    final Context context;
    String key = null;
    private String deviceId = null;
    private boolean limitAdTracking = true;

    private AlrevioDeviceInfo(Context context) {
        this.context = context;
    }

    static void setClientType(String clientType) {
        AlrevioDeviceInfo.clientType = clientType;
    }

    static AlrevioDeviceInfo getInstance() {
        return instance;
    }

    /**
     * Creates the instance on the first call, keeps a non-null key, and reads the advertising id
     * anew; the listener, if any, is called once it is read.
     */
    static void initialize(Context context, String key, final Listener listener) {
        if (instance == null) {
            instance = new AlrevioDeviceInfo(context.getApplicationContext());
        }
        if (key != null) {
            instance.key = key;
        }
        final AlrevioDeviceInfo deviceInfo = instance;
        new AlrevioAdvertisingIdInfoTask(deviceInfo.context, new AlrevioAdvertisingIdInfoTask.Listener() {
            @Override
            public void onPostExecute(HashMap<String, String> result) {
                deviceInfo.deviceId = result.get("idfa");
                deviceInfo.limitAdTracking = "y".equals(result.get("limitAdTrackingEnabled"));
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }).execute();
    }

    String getDeviceId() {
        return deviceId;
    }

    boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    /**
     * A random UUID, made once and kept in the SDK's own preferences.
     */
    String getUserId() {
        SharedPreferences prefs = context.getSharedPreferences("alrevio", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).commit();
        }
        return userId;
    }

    static String getDevicePlatform() {
        return "android";
    }
}

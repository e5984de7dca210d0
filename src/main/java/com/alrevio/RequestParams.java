/*
 * Fills a request's parameter map from the shared device info: client_type comes first, and
 * app_key, user_id, advertising_id and limit_ad_tracking as "y" or "n" follow only once
 * AlrevioDeviceInfo has an instance.
 */
package com.alrevio;

import java.util.Map;

/**
 * The parameters that every request carries, from the device info.
 */
final class RequestParams {

    static void addDefaultParams(Map<String, String> params) {
        if (AlrevioDeviceInfo.clientType != null) {
            params.put("client_type", AlrevioDeviceInfo.clientType);
        }
        AlrevioDeviceInfo deviceInfo = AlrevioDeviceInfo.getInstance();
        // Before initialize has run, client_type is the only parameter added.
        if (deviceInfo == null) {
            return;
        }
        if (deviceInfo.key != null) {
            params.put("app_key", deviceInfo.key);
        }
        // The first read creates a UUID and commits it to preferences, so later requests carry the
        // same id.
        params.put("user_id", deviceInfo.getUserId());
        if (deviceInfo.getDeviceId() != null) {
            params.put("advertising_id", deviceInfo.getDeviceId());
        }
        params.put("limit_ad_tracking", deviceInfo.isLimitAdTrackingEnabled() ? "y" : "n");
    }
}

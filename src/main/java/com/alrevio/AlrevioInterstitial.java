/*
 * Keeps one cached interstitial in static state: a URL, the placement it came from, an
 * availability flag and an expiry time. requestAd asks the ad server for an interstitial, and the
 * ResponseHandler passed with it stores the returned URL with a ten-minute expiry. isAvailable
 * checks that cache, show launches AlrevioActivity in interstitial mode with the cached URL, and
 * reset clears the cache after the ad closes. The state is shared by every caller in the process.
 */
package com.alrevio;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AlrevioInterstitial {

    private static Date expiry;
    private static Boolean available;
    private static String interstitialUrl;
    private static String placementSrc;

    public interface Listener {
        void onFinished(Alrevio.Status status);
    }

    static String nullToEmpty(String value) {
        return (value == null ? "" : value);
    }

    /**
     * Percent-encodes as UTF-8 and turns the form-style plus for spaces into %20, so "a b" becomes
     * a%20b; on an encoding error it returns the empty string.
     */
    static String urlEncode(String qs) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(qs, "utf-8");
            encoded = encoded.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
        }

        return encoded;
    }

    public static void requestAd(final String placementKey, final String action, final Map<String,String> options, final Listener listener) {

        // Saved before the request so show can launch the same placement.
        placementSrc = placementKey;
        Map<String, String> params = new HashMap<String, String>();
        params.put("src", placementKey);
        params.put("device_platform", AlrevioDeviceInfo.getDevicePlatform());
        params.put("format", "interstitial");
        if (action != null) {
            params.put("action", action);
        }
        params.put("sdk_version", Alrevio.version());
        RequestParams.addDefaultParams(params);

        // Caller options are added last, so a key such as format in options replaces the fixed
        // value.
        if(options != null) {
            for(Map.Entry<String, String> entry : options.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("sdk_version", Alrevio.version());

        String label = "checkInterstitial: " + placementKey;

        // The ResponseHandler passed here updates the static cache and calls the listener with the
        // result.
        new QueryRequester(label).send(QueryRequester.buildQuery("http://a.adserver.example/adpick" + "/media.json", params), headers,
                new ResponseHandler (listener, label));
    }

    public static void show(Activity hostActivity) {

        // Without a stored placement or URL nothing is launched, and the host hears NotAvailable.
        if (placementSrc != null && interstitialUrl != null) {
            AlrevioActivity.launch(hostActivity, placementSrc, true, interstitialUrl);
        } else {
            Alrevio.notifyFinished(Alrevio.Status.NotAvailable);
        }
    }

    public static Boolean isAvailable() {
        // expiry is null until a successful response, so the unset available flag is never unboxed
        // before then; afterwards an ad counts only within its ten minutes.
        if (expiry != null) {
            return new Date().before(expiry) && available;
        }
        return false;
    }

    /**
     * placementSrc is kept; only the ad and its validity are cleared.
     */
    public static void reset() {
        expiry = null;
        available = false;
        interstitialUrl = null;
    }

    static class ResponseHandler {
        final Listener listener;
        final String label;

        ResponseHandler(Listener listener, String label) {
            this.listener = listener;
            this.label = label;
        }

        public void onResponse(JSONObject jsonResponse) {
            Alrevio.Status status;
            try {
                // A missing status or url key throws JSONException and ends as NotAvailable.
                if (jsonResponse.getString("status").equals("available")) {
                    status = Alrevio.Status.OK;
                    interstitialUrl = jsonResponse.getString("url");

                    // 10 * 60000 ms = 600000 ms, ten minutes from now.
                    expiry = new Date(new Date().getTime() + (10 * 60000));
                    available = true;
                } else {
                    status = Alrevio.Status.NotAvailable;
                    // expiry stays as it was; available set to false alone makes isAvailable
                    // return false.
                    available = false;
                }
                if(listener != null) {
                    listener.onFinished(status);
                }
            } catch (JSONException e)
            {
                available = false;
                if(listener != null) {
                    listener.onFinished(Alrevio.Status.NotAvailable);
                }
            }
        }

        /**
         * Network failures report NotAvailable and mark the cache unavailable.
         */
        public void onError() {
            if(listener != null) {
                listener.onFinished(Alrevio.Status.NotAvailable);
            }
            available = false;
        }
    }
}

package com.alrevio;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Main class for external consumer of SDK API
 */
public class Alrevio {

    private static AlrevioListener pendingListener = null;
    /**
     * Listener for operation states API
     */
    public interface AlrevioListener {
        /**
         * Follow values are enabled:
         *   - OK - the operation has finished
         *   - NotAvailable - no ad is available or an error has occurred
         */
        void onFinished(Status status);
    }

    /**
     * SDK version
     * @return actual version
     */
    public static String version() {
        return "3.2";
    }

    /**
     * Set the client type used by the device info
     * @param clientType client type
     */
    public static void setClientType(String clientType) {
        AlrevioDeviceInfo.setClientType(clientType);
    }

    public enum Status
    {
        OK,
        NotAvailable
    }

    /**
     * Get actual user identificator
     * @return the user identifier, or null if no device info is available
     */
    public static String userId() {
        AlrevioDeviceInfo deviceInfo = AlrevioDeviceInfo.getInstance();
        if(deviceInfo != null)
        {
            return deviceInfo.getUserId();
        }
        return null;
    }

    /**
     * Register the application
     * @param context application context
     * @param placementKey key for identification
     * @param listener callback raised when registration is finished, may be null
     */
    public static void registerApp(final Context context, final String placementKey, final AlrevioListener listener) {
        AlrevioDeviceInfo.initialize(context, placementKey, new AlrevioDeviceInfo.Listener() {
            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onFinished(Status.OK);
                }
            }
        });
    }

    /**
     * Register the application
     * @param context application context
     * @param placementKey key for identification
     */
    public static void registerApp(final Context context, final String placementKey) {
        registerApp(context, placementKey, null);
    }
    /**
     * Show the ad UI for selected placemenet
     * @param activity host activity
     * @param placementKey key for proper placement
     * @param extraParams additional query parameters
     * @param listener callback raised once the UI is launched and again when it is closed
     */
    public static void showAds(Activity activity, String placementKey, Map<String, String> extraParams, AlrevioListener listener) {
        pendingListener = listener;

        AlrevioActivity.launch(activity, placementKey, extraParams);
        if(pendingListener != null) {
            pendingListener.onFinished(Status.OK);
        }
    }

    /**
     * Show the ad UI for selected placement
     * @param activity host activity
     * @param placementKey key for proper placement
     * @param listener callback raised once the UI is launched and again when it is closed
     */
    public static void showAds(Activity activity, String placementKey, AlrevioListener listener) {
        showAds(activity, placementKey, null, listener);
    }

    /*
     * Set while an interstitial fetch or show is in progress; further calls are ignored until it is done.
     */
    public static Boolean interstitialLoadingStarted = false;

    /**
     * <p>
     * Explicitly download an interstitial ad without showing it.
     * </p>
     * @param placementKey Placement key of the interstitial ad
     * @param listener     Callback with returning - load status.
     */
    public static void fetchInterstitialAd(final String placementKey, final AlrevioListener listener) {
        fetchInterstitialAd(placementKey, null, listener);
    }

    /**
     * <p>
     * Explicitly download an interstitial ad without showing it.
     * </p>
     * @param placementKey Placement key of the interstitial ad
     * @param listener     Callback with returning - load status.
     * @param options      Additional query parameters.
     */
    public static void fetchInterstitialAd(final String placementKey, final Map<String,String> options, final AlrevioListener listener){
        if (interstitialLoadingStarted) return;
        interstitialLoadingStarted = true;
        pendingListener = listener;
        if (AlrevioInterstitial.isAvailable()) {
            if(pendingListener != null) {
                pendingListener.onFinished(Status.OK);
            }
            interstitialLoadingStarted = false;
        } else {
            AlrevioInterstitial.requestAd(placementKey, "fetch", options, new AlrevioInterstitial.Listener() {
                @Override
                public void onFinished(Alrevio.Status status) {
                    interstitialLoadingStarted = false;
                    if(pendingListener != null) {
                        pendingListener.onFinished(status);
                    }
                }
            });
        }
    }

    /**
     * <p>
     * Download and show interstitial ad.
     * An ad that has already been downloaded and has not expired is shown directly.
     * </p>
     * @param  activity      The host activity
     * @param  placementKey  Placement key of the interstitial ad
     * @param  listener      Callback with returning - load status.
     */
    public static void showInterstitialAd(final Activity activity, final String placementKey, final AlrevioListener listener) {
        Alrevio.showInterstitialAd(activity, placementKey, null, listener);
    }

    /**
     * <p>
     * Download and show interstitial ad.
     * An ad that has already been downloaded and has not expired is shown directly.
     * </p>
     * @param activity       The host activity
     * @param placementKey   Placement key of the interstitial ad
     * @param additionParams Additional query parameters.
     * @param listener       Callback with returning - load status.
     */
    public static void showInterstitialAd(final Activity activity, final String placementKey, final Map<String,String> additionParams, final AlrevioListener listener) {
        if (interstitialLoadingStarted)
        {
            return;
        }
        interstitialLoadingStarted = true;
        pendingListener = listener;

        if (AlrevioInterstitial.isAvailable()) {
            AlrevioInterstitial.show(activity);
            interstitialLoadingStarted = false;
        } else {
            AlrevioInterstitial.requestAd(placementKey, null, additionParams, new AlrevioInterstitial.Listener() {
                @Override
                public void onFinished(Alrevio.Status status) {
                    interstitialLoadingStarted = false;
                    if (status == Alrevio.Status.OK)
                    {
                        AlrevioInterstitial.show(activity);
                    } else
                    {
                        if(pendingListener != null) {
                            pendingListener.onFinished(status);
                        }
                    }
                }
            });
        }
    }

    static void notifyFinished(Alrevio.Status status) {
        AlrevioInterstitial.reset();
        if(pendingListener != null) {
            pendingListener.onFinished(status);
        }
    }
}

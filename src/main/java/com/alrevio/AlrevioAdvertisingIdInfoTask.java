/*
 * Reads the Google Play Services advertising id and limit-ad-tracking flag on a background thread
 * and hands them to a listener on the main thread. The Play Services class is looked up by
 * reflection, so the code runs with or without that library; a failure keeps the defaults, a null
 * id and tracking limited.
 */
package com.alrevio;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AlrevioAdvertisingIdInfoTask extends AsyncTask<String, String, HashMap<String, String>> {
    private Listener listener;
    private Context context;

    public AlrevioAdvertisingIdInfoTask(Context context, Listener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        HashMap<String, String> retVal = new HashMap<String, String>();
        String idfa = null;
        // Guilty defaults
        String limit = "y";
        boolean limitTrack = true;

        // this needs access to Google Play Services SDK.
        Class<?> klass = null;
        try {
            klass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getMethod = klass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            // Static method, so the receiver is null; the call can block, which is why it runs in
            // doInBackground.
            Object advId = getMethod.invoke(null, context);

            if (advId != null) {
                klass = advId.getClass();

                Method getIdMethod = klass.getMethod("getId");
                idfa = (String) getIdMethod.invoke(advId);

                Method isLATEnabledMethod = klass.getMethod("isLimitAdTrackingEnabled");
                // The string flag follows the boolean: true gives y, false gives n.
                limitTrack = (Boolean) isLATEnabledMethod.invoke(advId);
                limit = limitTrack ? "y" : "n";
            }
        }
        catch(Exception e) {
            // Any reflection or service error ends here and keeps what was set before it; an id
            // read before the flag call failed stays paired with limit y.
            e.printStackTrace();
        }

        // The idfa key is always present, possibly with a null value.
        retVal.put("idfa", idfa);
        retVal.put("limitAdTrackingEnabled", limit);

        return retVal;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        // Runs on the main thread; with a null listener the result is dropped.
        if(listener != null) {
            listener.onPostExecute(result);
        }
    }

    public static interface Listener {
        public void onPostExecute(HashMap<String, String> result);
    }
}

/*
 * Turns a parameter map into a form-encoded query and starts a QueryRequestTask that POSTs it to
 * the given address. buildQuery joins key=value pairs with "&", and Response carries the body and
 * status from the task back to its callback.
 */
package com.alrevio;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

final class QueryRequester {

    QueryRequester(String label) {
    }

    /**
     * A URL string that does not parse is dropped without the callback being called; a null params
     * map gives a null body string.
     */
    final void send(String url, Map<String, String> params,
            AlrevioInterstitial.ResponseHandler callback) {
        String formatString =
                params == null ? null : buildQuery(null, params);

        try {

            URL requestUrl = new URL(url);

            new QueryRequestTask(formatString, requestUrl, callback).execute();

        } catch (MalformedURLException e) {
        }
    }

    /**
     * Keys are appended as they are, and each value passes through nullToEmpty and urlEncode. For
     * example, base "x" with entries a and b gives "x?a=…&b=…", while an empty map gives just
     * "x?". Pair order follows the map's iteration order.
     */
    static String buildQuery(String base, Map<String, String> options) {
        StringBuilder b = new StringBuilder();
        if (base != null) {
            b.append(base);
            b.append("?");
        }
        if (options != null) {
            boolean firstParam = true;
            Iterator<Entry<String, String>> iterator =
                    options.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, String> pair = iterator.next();
                // Puts "&" only between pairs, never before the first one.
                if (firstParam) {
                    firstParam = false;
                } else {
                    b.append("&");
                }

                b.append(pair.getKey());
                b.append("=");
                b.append(AlrevioInterstitial.urlEncode(AlrevioInterstitial.nullToEmpty(pair.getValue())));
            }

            return b.toString();
        } else {
            return b.toString();
        }
    }

    /**
     * body is null when no 200 reply was read; statusCode is 0 when no status was received.
     */
    static final class Response {
        String body;
        int statusCode;

        public Response(String body, int statusCode) {
            this.body = body;
            this.statusCode = statusCode;
        }
    }
}

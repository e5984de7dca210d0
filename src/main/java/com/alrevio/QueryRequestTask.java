/*
 * Sends a POST request off the UI thread and hands the parsed JSON reply to a response handler.
 * doInBackground runs fetchResponse, which writes the query string as UTF-8 bytes and returns a
 * QueryRequester.Response that holds a body only for a 200 status. onPostExecute then calls
 * onResponse when that body parses as a JSON object, and onError when there is no body or it fails
 * to parse; cancellation also ends in onError. Errors inside the request are swallowed, so the
 * callback learns of them only through a null body.
 */
package com.alrevio;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class QueryRequestTask extends AsyncTask {
	/**
	 * Request body text; fetchResponse encodes it as UTF-8 before sending.
	 */
	private String params;
	private URL url;
	private AlrevioInterstitial.ResponseHandler callback;

	
	
	QueryRequestTask(String query, URL url, AlrevioInterstitial.ResponseHandler callback) {
		this.params = query;
		this.url = url;
		this.callback = callback;
	}

	protected final void onPreExecute() {
	}

	protected final Object doInBackground(Object[] args) {
		return this.fetchResponse();
	}

	protected final void onCancelled() {
		if (this.callback != null) {
			this.callback.onError();
		}

	}

	/**
	 * The result is the Response built by fetchResponse; its body is non-null only when the server
	 * answered 200 and the stream was read to the end.
	 */
	protected final void onPostExecute(Object result) {
		QueryRequester.Response response = (QueryRequester.Response) result;
		if (this.callback != null) {
			if (response.body == null) {
				this.callback.onError();
				return;
			}

			JSONObject responseJSON;
			try {
				// JSONObject accepts only an object at the top level, so an array or plain-text
				// reply goes to onError; a JSONException thrown from inside onResponse also lands
				// in onError.
				responseJSON = new JSONObject(response.body);
				this.callback.onResponse(responseJSON);
			} catch (JSONException e) {
				this.callback.onError();
				return;
			}
		}

	}

	private QueryRequester.Response fetchResponse() {
		
		HttpURLConnection connection = null;
		int responseCode = 0;
		byte[] postData;
		
		String response = null;
		
		
		try {
			postData = this.params.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new QueryRequester.Response(null, responseCode);
		}

		try {
			connection = (HttpURLConnection) this.url.openConnection();
			// Times are in milliseconds: 5 s to connect and 10 s between reads.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Writing to the output stream opens the connection, so the connect call that follows
			// has no further effect.
			connection.getOutputStream().write(postData);
			connection.connect();
			responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				StringBuilder responseBuilder = new StringBuilder();

				String inputLine;
				while ((inputLine = reader.readLine()) != null) {
					// readLine strips line endings, so each line is rejoined with "\n", which
					// leaves a trailing newline; the reader decodes with the platform's default
					// charset.
					responseBuilder.append(inputLine + "\n");
				}

				reader.close();
				response = responseBuilder.toString();
			}
		} catch (SocketTimeoutException e) {
			;
		} catch (IOException e) {
			;
		} catch (IllegalStateException e) {
			;
		} finally {
			// Runs on every path once openConnection has succeeded.
			if (connection != null) {
				connection.disconnect();
			}

		}

		return new QueryRequester.Response(response, responseCode);
	}
}

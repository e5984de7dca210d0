/*
 * Hosts the ad UI in a full-screen WebView, driven by a serialized PlacementRequest carried in the
 * launch intent. onCreate waits for device info, then loads either the interstitial URL from the
 * request or a placement page built from query parameters. Each new page is set through loadUrl,
 * which records the URL and passes it to handleUrl, so store links, ext- links and .apk files open
 * in another app instead. Closing through the back key or the page's exit bridge finishes the
 * activity and reports OK through Alrevio.notifyFinished. When a placement page starts again, it
 * is rebuilt if the device id or tracking flag changed, otherwise reloaded.
 */
package com.alrevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class AlrevioActivity extends Activity {
	private WebView webView;
	/**
	 * Last URL passed to loadUrl; back handling and onStart compare it with the WebView's current
	 * URL to tell whether the user is still on the first loaded page.
	 */
	private String url;
	private PlacementRequest request;
	/**
	 * While true, loadCurrentUrl does nothing; a finished data: page sets it back to false before
	 * loading.
	 */
	private boolean loadBlocked = false;
	private boolean interstitial = false;
	/**
	 * Set when an interstitial sent a link to another app, so the next onStart closes the ad
	 * instead of showing it again.
	 */
	private boolean returnFromExternal = false;
    /**
     * True only in placement-page mode, set by loadAdPage; tells onStart to refresh the page.
     */
    private boolean needsReload = false;
    /**
     * Device id and tracking flag seen at the last check, compared in onStart to choose between
     * rebuilding and reloading the page.
     */
    private String lastDeviceId = null;
    private boolean lastLimitAdTracking = true;

	/**
	 * Exposed to page scripts by onCreate under the name hydra; only methods annotated
	 * JavascriptInterface can be called from the page.
	 */
	public final class HydraJsInterface {
		private AlrevioActivity activity = AlrevioActivity.this;

		@JavascriptInterface 
		public void exit() {
			// Called on the WebView's bridge thread; the host's listener runs on the main thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Finishing first and then notifying means the listener runs once the ad has
					// begun closing; notifyFinished also clears the cached interstitial.
					activity.finish();
					Alrevio.notifyFinished(Alrevio.Status.OK);
				}
			});
		}
	}

	final boolean handleUrl(String url)
	{
		if (url != null && (url.startsWith("market://") || url.startsWith("ext-") || url.endsWith(".apk"))) {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();

			if (scheme != null && scheme.startsWith("ext-")) {
				uri = Uri.parse(url.substring(4));
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
			    startActivity(intent);
			}
			catch(ActivityNotFoundException e) {
				String message = "Unable to open " + uri.getScheme() + ": URL.";
				// A failed launch shows a dialog instead of throwing; the extra note is added only
				// when the device brand is generic.
				if ("generic".equals(Build.BRAND)) {
					message += " This is a normal behavior for Android Emulator environment";
				}
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Link Error");
				alertDialog.setMessage(message);
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
				alertDialog.show();
			}
			// Flagged even when the launch failed, so the next onStart of an interstitial closes
			// it.
			if (interstitial) {
				returnFromExternal = true;
			}
			return true;
		}
		// Any ordinary link clears the flag, so only the most recent navigation decides.
		if (interstitial) { 
			returnFromExternal = false;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		webView = new WebView(this);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		final AlrevioActivity activity = this;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return activity.handleUrl(url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Only a finished data: page triggers the stored load: it first injects a global
				// with the platform and SDK version, then unblocks and loads the stored URL.
				boolean dataUrl = url != null && url.startsWith("data:");
                if (dataUrl) {
                    String js = String.format("var hydraUrlParams = { platform: 'android', version: '%s' };", Alrevio.version());
                    view.loadUrl("javascript:" + js);
                    
                    activity.loadBlocked = false;
                    activity.loadCurrentUrl();
                }
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		
		webView.addJavascriptInterface(new HydraJsInterface(), "hydra");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webSettings.setSavePassword(false);
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// From API 17 media may start without a user tap, so ad videos can play on their own.
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		webSettings.setSupportZoom(false);
		
		setContentView(webView);
		
		Intent launchIntent = getIntent();
		// The request must have been put into the intent by intentForPlacement; onCreate reads its
		// fields directly.
		request = (PlacementRequest) launchIntent.getSerializableExtra(PlacementRequest.EXTRA_ALREVIO_PLACEMENT_REQUEST);
		
		if(request.interstitial) {
			interstitial = true;
		}

        // Loading waits for device info because onStart later compares against the id and flag
        // stored here. Interstitials load the server-given URL as is and keep needsReload false,
        // so onStart never refreshes them.
        AlrevioDeviceInfo.initialize(this, null, new AlrevioDeviceInfo.Listener(){
            @Override
            public void onFinished() {
                activity.lastDeviceId = AlrevioDeviceInfo.getInstance().getDeviceId();
                activity.lastLimitAdTracking = AlrevioDeviceInfo.getInstance().isLimitAdTrackingEnabled();

                if (request.interstitial) {
                    activity.needsReload = false;
                    activity.loadUrl(request.action);

                } else {
                    activity.loadAdPage();
                }
            }
        });
	}

	/**
	 * Builds the placement page URL: fixed keys src, xbtn and platform, then extraParams, which
	 * replace them on equal keys (extraParams with platform=x gives platform=x), then whatever
	 * RequestParams adds.
	 */
	final void loadAdPage() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("src", request.source);
        params.put("xbtn", "y");
        params.put("platform", "android");

        if(request.extraParams != null) {
            for(Map.Entry<String, String> entry : request.extraParams.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        // Marks placement-page mode so onStart refreshes this page later.
        needsReload = true;
        RequestParams.addDefaultParams(params);
        loadUrl(QueryRequester.buildQuery("https://a.adserver.example/garden", params));
	}

	@Override
	protected void onStart() {
        final AlrevioActivity activity = this;
		if (returnFromExternal) { // Returning from an external link opened by an interstitial
			returnFromExternal = false;
			// onBackPressed finishes the activity by default, closing the interstitial once the
			// outside app returns.
			this.onBackPressed();

			Alrevio.notifyFinished(Alrevio.Status.OK);
 		} else if (needsReload) {
            // A new non-null device id or a changed tracking flag rebuilds the page with history
            // cleared, so old pages cannot be reached with back. Otherwise the page is reloaded
            // only if the user is still on the first loaded URL; pages reached inside the WebView
            // are left as they are.
            AlrevioDeviceInfo.initialize(getApplicationContext(), null, new AlrevioDeviceInfo.Listener(){
                @Override
                public void onFinished() {
                    String deviceId = AlrevioDeviceInfo.getInstance().getDeviceId();
                    boolean limitAdTracking = AlrevioDeviceInfo.getInstance().isLimitAdTrackingEnabled();
                    if (deviceId != null && (!deviceId.equals(activity.lastDeviceId) || (limitAdTracking != activity.lastLimitAdTracking))) {
                        activity.webView.clearHistory();
                        activity.loadAdPage();
                    } else {
                        if (activity.url != null && activity.url.equals(activity.webView.getUrl())) {
                            activity.webView.reload();
                        }
                    }
                    // Stored even when null, so a later non-null id counts as a change.
                    activity.lastDeviceId = deviceId;
                    activity.lastLimitAdTracking = limitAdTracking;
                }
            });
		}
		super.onStart();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through WebView history until it reaches the URL this activity loaded
			// itself; from there, or with no history, it closes the activity and reports OK.
			if (webView.canGoBack() && ((url == null) || !(url.equals(webView.getUrl())))) {
				webView.goBack();
				return true;
			} else { 
				this.finish();
				Alrevio.notifyFinished(Alrevio.Status.OK);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	final void loadCurrentUrl() {
		if(loadBlocked) { return; }
		
		if (url != null) {
			
			// handleUrl sees the stored URL first; only http or https URLs are then loaded in the
			// WebView.
			if (!handleUrl(url)) {
				if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
					webView.loadUrl(url);
				} else {
					// Any other scheme shows an error dialog whose Exit button only finishes the
					// activity.
					String message = ("The service is currently not available. Please try again later.") +
							" Error code: ";
					String errorCode = "IU";
					message += errorCode;

					final AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle("Service Error");
					alert.setMessage(message);
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Exit", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							AlrevioActivity.this.finish();
						}
					});
					alert.show();
				}
			}
		}
	}
	/**
	 * Recording the URL here is what back handling and onStart compare against.
	 */
	final void loadUrl(String url) {
		this.url = url;
		loadCurrentUrl();
	}
	
	/**
	 * Serialized into the launch intent; interstitial mode uses action as the page URL, placement
	 * mode uses source and extraParams.
	 */
	public static class PlacementRequest implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final String EXTRA_ALREVIO_PLACEMENT_REQUEST = "com.alrevioAlrevioActivity.EXTRA_ALREVIO_PLACEMENT_REQUEST";
		String source;
		Map<String, String> extraParams;
		Boolean interstitial;
		String action;
	}

	public static Intent intentForPlacement(Activity fromActivity, String placementKey, Boolean interstitial, String interstitialURL, Map<String, String> extraParams)
	{
		// Starts device info initialization early, with no listener, before the activity exists.
		AlrevioDeviceInfo.initialize(fromActivity, null, null);

		PlacementRequest request = new PlacementRequest();
		
		request.source = placementKey;
		request.extraParams = extraParams;
		request.interstitial = interstitial;
		request.action = interstitialURL;
		
		Intent createIntent = new Intent(fromActivity, AlrevioActivity.class);
		createIntent.putExtra(PlacementRequest.EXTRA_ALREVIO_PLACEMENT_REQUEST, request);
		return createIntent;
	}

	public static void launch(Activity fromActivity, String placementKey, Boolean interstitial, String interstitialURL, Map<String, String> extraParams) {
		fromActivity.startActivity(intentForPlacement(fromActivity, placementKey, interstitial, interstitialURL, extraParams));
	}
	public static void launch(Activity fromActivity, String placementKey, Map<String, String> extraParams) {
		// Placement-page launch: not an interstitial and no direct URL.
		launch(fromActivity, placementKey, false, null, extraParams);
	}

	public static void launch(Activity fromActivity, String placementKey, Boolean interstitial, String interstitialURL) {
		launch(fromActivity, placementKey, interstitial, interstitialURL, null);
	}
}

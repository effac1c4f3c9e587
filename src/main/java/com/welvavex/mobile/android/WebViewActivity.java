/*
 * Hosts a WebView with back and forward buttons. The URL comes from the "url" extra or, failing
 * that, from getUrltoShow; with neither, the screen finishes. A WebViewClient turns mailto links
 * into email intents and refreshes the button states as navigation proceeds. onlineArgs builds a
 * query string from device details and the last fast fix position, and contactClicked composes a
 * support email prefilled with the same kind of details.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;

public abstract class WebViewActivity extends UtilBarBaseActivity {
	protected WebView webView;

	@Override
	protected String getViewTitle() {
		return "Online";
	}
	
	@Override
	protected int baseLayout() {
		return R.layout.util_web_base;
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.web_activity;
	}
	
	@Override
    public void leftClicked(View sender){
		// Button enabling follows the history after each move, so the left button is disabled when
		// there is nothing to go back to.
		webView.goBack();
		updateButtonStates();
	}
    
    @Override
    public void rightClicked(View sender){
		webView.goForward();
		updateButtonStates();
    }
    
    public void contactClicked(View sender) {
		Intent mail = new Intent(Intent.ACTION_VIEW);
		String mailURL = getString(R.string.supportmailto);

		// "%0A" is a percent-encoded line feed; these three leave blank lines in the body before
		// the diagnostic lines that follow.
		mailURL += "%0A%0A%0A";

		if(LoginManager.getInstance().isUserLoggedIn()) {
			// The user's email appears only for a logged-in user; the version and device lines are
			// always appended.
			mailURL += "%0AUser Name: " + ConfigurationManager.userEmail.get();
		}

		mailURL += "%0AVersion: " + Application.getInstance().getVersion();
		mailURL += "%0AManufacturer: " + Application.getPlatformProvider().getManufacturerName();
		mailURL += "%0AModel: " + Application.getPlatformProvider().getDeviceName();
		mailURL += "%0AFirmware: " + Application.getPlatformProvider().getProperty("firmware");
		
		mail.setData(Uri.parse(mailURL));
		startActivity(mail);
    }
    
    private void updateButtonStates() {
		leftButton.setEnabled(webView.canGoBack());
		rightButton.setEnabled(webView.canGoForward());
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		String url = null;
		if (b != null) {
			url = b.getString("url");
		}
		
		if (url == null) {
			// The base returns null, so a subclass without an override shows a page only when the
			// intent carries a url.
			url = getUrltoShow();
		}
		
		if (url != null) {
			webView = (WebView) findViewById(R.id.web_view);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			
			webView.setWebViewClient(new WebViewClient() {
		    	@Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            boolean handled = false;
					// mailto links open an email app through newEmailIntent instead of loading in
					// the view, and the current page is reloaded.
					if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
			            Intent i = WebViewActivity.newEmailIntent(WebViewActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			            startActivity(i);
			            view.reload();
			            handled = true;
		            }
		            else {
	    				// Other links are loaded in this same WebView rather than handed off to a
	    				// browser.
	    				view.loadUrl(url);
	        	        updateButtonStates();
		            }
		            return handled;
		        }
			    
		    	@Override
		        public void onPageFinished(WebView view, String url) {
			        // The history changes only as pages finish loading, so the button states are
			        // refreshed here as well.
			        updateButtonStates();
		        }
		    });
		
			webView.loadUrl(url);
			updateButtonStates();
		} else {
			// no url was passed, and if no url was provided, then there is
			// nothing to show - return control to the previous view
			finish();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// No options menu
		return false;
	}
	
    public static Intent newEmailIntent(Context context, String address,
            String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        // The rfc822 type narrows the chooser to email-capable apps.
        intent.setType("message/rfc822");
        return intent;
    }
    
    protected String onlineArgs() {
    	String deviceId = Application.getPlatformProvider().getDeviceId();
    	// A missing device id becomes an empty string, so the format call never inserts "null".
    	if(deviceId == null) 
    		deviceId = "";
    	
    	String urlTemplate = getString(R.string.url_args);
    	
		String urlString = String.format(urlTemplate,
				Application.getPlatformProvider().getManufacturerName(),
				Application.getPlatformProvider().getDeviceName(),
				deviceId);
		
		// This cast requires the active location manager to be the Android one.
		GeodeticCoordinate lastPosition = ((AndroidLocationManager)LocationManager.getActiveLocationManager()).getFastFixPosition();
		
		// Append the last known position, if any
		if(lastPosition != null) {
			urlTemplate = getString(R.string.url_position);
			// The position suffix is formatted from a separate template and appended only when a
			// fix exists, so without a fix the string carries only the device fields.
			String urlSuffix = String.format(urlTemplate, lastPosition.getLatitude(), lastPosition.getLongitude());
			urlString += urlSuffix;	
		}
		return urlString;
    }
    
    protected String getUrltoShow() {
    	return null;
    }
}

/*
 * Shows a help page in the shared web view screen. Its URL comes from two optional intent extras,
 * a tool name and an explicit help URL, with string resources as fallbacks.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;

import com.welvavex.mobile.config.ConfigurationManager;

public class HelpActivity extends WebViewActivity {
	
	// Record the tool Name, used in sub URL
	private String toolName;
	/**
	 * When toolName is also set, helpUrl is used as a format pattern filled with the tool name;
	 * otherwise it is used as it stands.
	 */
	private String helpUrl;
	
	public static final String HELP_URL = "HELP_URL";
	
	public static final String TOOL_NAME = "toolName";

	@Override
	protected String getViewTitle() {
		return "Help";
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			toolName = extras.getString(TOOL_NAME);
			helpUrl = extras.getString(HELP_URL);
		}
		
		// The extras are read before super.onCreate, so both fields are already set while the base
		// class is being created.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String getUrltoShow() {
		String urlToShow = null;
		if(toolName == null)
		{
			if(helpUrl != null){
				urlToShow = helpUrl;
			}
			else
			{
			    //Append main help page to defaultHelpUrl
				String defaultHelpUrl = getString(R.string.url_help);
				// Only a value starting with "http" is used directly; any other value is treated
				// as a server path and gets the configured protocol and server in front. Only
				// these resource defaults get onlineArgs appended.
				if (defaultHelpUrl.indexOf("http") == 0)
					// URL
					urlToShow = defaultHelpUrl + "?" + onlineArgs();
				else
					// Absolute path
					urlToShow = ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() + defaultHelpUrl + "?" + onlineArgs();
			}
		}
		else
		{
			if(helpUrl != null){
				// For example, a pattern ending in "/%s.html" with tool "compass" ends in
				// "/compass.html".
				urlToShow = String.format(helpUrl, toolName);
			}
			else
			{
				String defaultToolUrl = String.format(getString(R.string.url_help_tool), toolName);
	
				if (defaultToolUrl.indexOf("http") == 0)
					// URL
					urlToShow = defaultToolUrl + "?" + onlineArgs();
				else
					// Absolute path
					urlToShow = ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() + defaultToolUrl + "?" + onlineArgs();
			}
		}
		
		return urlToShow;
	}
}

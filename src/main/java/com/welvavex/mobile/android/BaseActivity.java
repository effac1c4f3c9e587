package com.welvavex.mobile.android;

import com.welvavex.mobile.android.login.LoginManager;

/**
 * The Activity this interface gets implemented by should
 * provide an instance of LoginManager
 *
 */
public interface BaseActivity{
	/**
	 * Implementing activities supply the login manager to shared code.
	 */
	LoginManager getLoginManager();
}

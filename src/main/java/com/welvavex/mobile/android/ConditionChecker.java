/*
 * Lets a tool open only after a check, which may run later, posts to the Handler it was given.
 */
package com.welvavex.mobile.android;

import android.os.Handler;

/**
 * Checks whether a tool may be opened. The implementer sends a message to onOk once the conditions
 * are met; no message means the tool stays closed.
 */
public interface ConditionChecker {
	void checkConditions(Handler onOk);
}

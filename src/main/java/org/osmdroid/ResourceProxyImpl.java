/*
 * Adds nothing to DefaultResourceProxyImpl: its one constructor passes the context straight to the
 * superclass.
 */
package org.osmdroid;

import android.content.Context;

/**
 * The app's own resource proxy for osmdroid (osmdroid's jar has no class of this name: it belongs
 * on the app side). It serves osmdroid's bundled strings and bitmaps as the default proxy does.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
	}
}

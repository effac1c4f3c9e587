/*
 * Does the same request flow as AndroidHttpNetworkRequest, except that readData streams the
 * response through the inherited readDataProgress instead of the chunked reader, and it does not
 * capture header fields.
 */
package com.welvavex.mobile.android.network;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.NetworkFailureException;
import com.welvavex.mobile.network.NetworkIOListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an Android HTTP Network Request with Progress updates
 */

public class AndroidHttpProgressNetworkRequest extends
		AndroidHttpNetworkRequest {

	public AndroidHttpProgressNetworkRequest(String server, byte[] input,
			NetworkIOListener listener) {
		super(server, input, listener);
	}

	public AndroidHttpProgressNetworkRequest(String server,
			InputStream inputStream, NetworkIOListener listener) {
		super(server, inputStream, listener);
	}

	@Override
	protected byte[] readData() throws NetworkFailureException {
		try {
			is = response.getEntity().getContent();
		} catch (IOException e) {
			// The message combines a localized string resource with the cause's message.
			throw new NetworkFailureException(Application.getPlatformProvider()
					.getContext()
					.getString(R.string.error_opening_input_stream)
					+ e.getMessage());
		}
		Debug.debugWrite("HPNR:: http:readDataProgress");

		// The content stream stays in the inherited field is, so cleanUp still closes it.
		return readDataProgress(is);
	}

}

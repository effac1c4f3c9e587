/*
 * Base screen for showing one in-app product: onCreate shows a cancelable progress dialog, fills
 * the product from the intent extras, then calls downloadProductData, which does nothing here and
 * is left to subclasses. Subclasses report back by posting PACK_READY or ERROR to packHandler;
 * ready marks the screen initialized and binds the view, while an error shows a dialog that closes
 * the screen. After that, onResume and purchase-completed broadcasts rebind the view.
 */
package com.welvavex.mobile.android.inapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.widgets.ProductView;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

import java.util.Vector;

public class ProductViewActivity extends UtilBarBaseActivity {
	/**
	 * Set when the user cancels the loading dialog; a later PACK_READY is then ignored.
	 */
	private volatile boolean cancelled;
	protected ProductView productView;
	protected InAppProduct inAppProduct = null;
	protected Vector<InAppProduct> subProducts = new Vector<InAppProduct>();
	/**
	 * Gates the rebinds in onResume and the broadcast handler so they wait until data has arrived.
	 */
	private volatile boolean isInitialized = false;
	protected final int PACK_READY = 0;
	protected final int ERROR = 1;
	protected final Handler packHandler = new Handler() {
		@Override
		public void handleMessage(final Message message) {
			if (message.what == PACK_READY && !cancelled) {
				isInitialized = true;
				setupProducts();
			} else if (message.what == ERROR) {
				String msgText = null;
				// Only WelvavexException messages are shown to the user; any other failure falls
				// back to a generic network error string.
				if (message.obj != null && message.obj instanceof WelvavexException) {
					msgText = ((WelvavexException)message.obj).getMessage();
				} else {
					msgText = getString(R.string.networkUnexpectedError);
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(ProductViewActivity.this);
					builder.setTitle("Error").setMessage(msgText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming the error also finishes the activity.
							finish();
						}
					}).show();
				} catch (Exception e) {
					// Failures while showing the dialog are ignored
				}
			}
			// Runs for every message, including a PACK_READY dropped after cancel.
			dismissProgressDialog();
		}
	};
		
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the footer bar.
		findViewById(R.id.tool_footer).setVisibility(View.GONE);
		showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
				finish();
			}
		}, false);

		// Default product; subclasses may replace it in populateExtras before its fields are
		// filled.
		inAppProduct = new InAppProduct();
		productView = (ProductView)findViewById(R.id.productView1);
		Bundle extras = getIntent().getExtras();
		// Extras are read first because download requests use the product id they set.
		populateExtras(extras);
		downloadProductData();
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
	}
	
	public void setupProducts() {
		productView.setupProduct(inAppProduct);
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
	
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action)) {
			// Broadcasts that arrive before the data is ready are dropped.
			if (isInitialized) {
				setupProducts();
				onPurchaseCompleted();
			}
		}
	}
	
	protected void onPurchaseCompleted() {
		// Do nothing in base impl.  Sub-classes may override this to implement custom functionality.
	}

	protected void downloadProductData() {
		// Do nothing. Sub-classes can download product data.
	}

	protected void populateExtras(final Bundle extras) {
		// Without extras the product keeps its defaults and the screen shows a toast and finishes.
		if (extras == null){
			showToast(R.string.error_product_info);
			finish();
		} else {
			// Missing keys yield Bundle defaults: 0 for ints, 0.0 for the price and null for
			// strings.
			inAppProduct.setProductId(extras.getInt("productId"));
			inAppProduct.setName(extras.getString("packageName"));
			inAppProduct.setDescription(extras.getString("packageDescription"));
			inAppProduct.setProductSku(extras.getString("packageSku"));
			inAppProduct.setProductType(extras.getString("packageType"));
			inAppProduct.setMediaObjectId(extras.getInt("packageMediaId"));
			inAppProduct.setUsdPrice(extras.getDouble("packagePrice"));
			inAppProduct.setTag1(extras.getString("packageTag1"));
			inAppProduct.setTag2(extras.getString("packageTag2"));
			inAppProduct.setTag3(extras.getString("packageTag3"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds on each return to the screen, but only after data has loaded.
		if (isInitialized) {
			setupProducts();
		}
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.details);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.package_view;
	}
}

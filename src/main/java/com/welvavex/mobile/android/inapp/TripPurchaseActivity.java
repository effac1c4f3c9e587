/*
 * Purchase screen for a single trip: it builds a trip product from the launching intent's extras,
 * hosts a purchase fragment for it, and listens for purchase-completed broadcasts. When one
 * arrives and the purchase manager reports the trip as bought, it opens the trip details with the
 * same extras and closes itself.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.fragment.TripPurchaseFragment;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

public class TripPurchaseActivity extends TrackingBaseActivity {
	private InAppProduct tripProduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.trip_details);
		tripProduct = new InAppTripProduct();
		// The launching intent must carry extras; a null bundle would throw on the next line.
		Bundle extras = getIntent().getExtras();
		tripProduct.setProductId(extras.getInt("productId"));
		tripProduct.setProductType(extras.getString("productType"));
		tripProduct.setProductSku(extras.getString("productSku"));
		tripProduct.setUsdPrice(extras.getDouble("usdPrice"));
		
		TripPurchaseFragment purchaseFragment = new TripPurchaseFragment();
		purchaseFragment.setProduct(tripProduct);
		purchaseFragment.setProductId(tripProduct.getProductId());
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, purchaseFragment);
		fragmentTransaction.commit();
		
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action) && tripProduct != null){
			// Launch the TripDetails page now
			if(getPurchaseManager().isPurchased(tripProduct.getProductId())){
				Intent newIntent = new Intent(this, TripDetailsActivity.class);
				// Forwards the same four keys that onCreate read, so the details screen gets the
				// product as received.
				newIntent.putExtra("productId", tripProduct.getProductId());
				newIntent.putExtra("productType", tripProduct.getProductType());
				newIntent.putExtra("productSku", tripProduct.getProductSku());
				newIntent.putExtra("usdPrice", tripProduct.getUsdPrice());
				this.startActivity(newIntent);
				// Finishing removes the purchase screen, so back does not return to it.
				this.finish();
			} 
		}
	}
}

/*
 * Shows a trip pack on the base product screen: the product becomes a trip product, its trips are
 * fetched over the REST API, and once the base handler gets PACK_READY the view gains a backpacker
 * icon, a hike total and the trip list.
 */
package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragment.TripProductListFragment;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProductsForTripPack;

import java.util.Vector;

public class PackageViewActivity extends ProductViewActivity {
	protected Vector<InAppTripProduct> subProducts = new Vector<InAppTripProduct>();
	
	protected int getLayout() {
		return R.layout.package_view;
	}

	@Override
	protected void populateExtras(final Bundle extras) {
		// Set before the base call fills the common fields, so the casts to InAppTripProduct below
		// hold.
		inAppProduct = new InAppTripProduct();

		super.populateExtras(extras);

		if (extras != null) {
			((InAppTripProduct)inAppProduct).setChildCount(extras.getInt("packageTripCount"));
		}
	}

	@Override
	protected void downloadProductData() {
		GetInAppTripProductsForTripPack getProducts = new GetInAppTripProductsForTripPack(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				// Stored before PACK_READY is posted, so setupProducts reads the fetched list.
				subProducts = ((GetInAppTripProductsForTripPack)successfulMethod).getProducts();
				packHandler.sendEmptyMessage(PACK_READY);
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				Message errorMessage = new Message();
				// The exception rides in obj so the handler can show its message.
				errorMessage.what = ERROR;
				errorMessage.obj = e;
				packHandler.sendMessage(errorMessage);
			}
		}, inAppProduct.getProductId());
		getProducts.execute();
	}
	
	@Override
	public void setupProducts() {
		super.setupProducts();
		
		if (((InAppTripProduct)inAppProduct).isBackpacker()){
			((ImageView)findViewById(R.id.groupIcon)).setVisibility(View.VISIBLE);
		}

		TextView packHikes = (TextView)findViewById(R.id.productAddlInfo);
		// The total comes from the packageTripCount extra, not from the fetched list; a count of
		// 12 reads as the total string followed by ": 12 hikes".
		packHikes.setText(getString(R.string.total) + ": " + inAppProduct.getChildCount() + " hikes");
		TripProductListFragment listFragment = (TripProductListFragment)getSupportFragmentManager().findFragmentById(R.id.trip_list);
		// The layout may lack the list fragment, in which case the list is skipped.
		if (listFragment != null) {
			listFragment.setTripList(subProducts);
		}
	}
}

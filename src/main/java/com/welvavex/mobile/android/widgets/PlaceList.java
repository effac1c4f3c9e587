/*
 * Lists places by reusing ProductList: each cursor row becomes a product record, and each row
 * shows a details arrow.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

/**
 * View that lists places.
 */
public class PlaceList extends ProductList {

	public PlaceList(Context context) {
		super(context);
	}

	public PlaceList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected InAppProduct inflateProduct(Cursor c) {
		InAppProduct product = new InAppProduct();
		// The place id, type and name fill the product's id, type and name, so later code can
		// treat a place as a product.
		product.setProductId(c.getInt(c.getColumnIndex("place_id")));
		product.setProductType(c.getString(c.getColumnIndex("place_type")));
		product.setName(c.getString(c.getColumnIndex("place_name")));
		
		return product;
	}
	
	@Override
	protected void setupPurchaseButton(View product, InAppProduct inAppProduct) {
		// Only makes the details arrow visible; nothing here adds purchase handling.
		product.findViewById(R.id.detailsArrow).setVisibility(VISIBLE);
	}
}

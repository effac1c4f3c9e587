/*
 * Lays out in-app products as a vertical list of rows built from one row layout, with an icon, a
 * name, a description and a purchase button. The rows come either from a Cursor, where each record
 * becomes a row added directly to this view, or from an ArrayList, which is wrapped in a ListView
 * with an adapter that builds the rows. Subclasses turn the cursor's current record into an
 * InAppProduct through inflateProduct. Both paths call setupPurchaseButton, which shows a price or
 * "free" button for products not yet bought and starts the purchase through PurchaseManager. Row
 * clicks go to the registered listener only in the cursor path.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

abstract public class ProductList extends WelvavexView {

	/**
	 * The listener is read when a row is clicked, not when the row is built, so setting it after
	 * addProducts still takes effect; a null listener makes clicks do nothing.
	 */
	private ProductListItemClickedListener productListItemClickedListener;
	
	public ProductList(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public ProductList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected int getLayout() {
		return -1;
	}
	
	/**
	 * Reads from the cursor's current position up to the end and stops early if the cursor is
	 * closed; an empty or exhausted cursor adds nothing.
	 */
	public void addProducts(Cursor productCursor) {
		while (!productCursor.isClosed() && productCursor.moveToNext()) {
			int pos = productCursor.getPosition();
			final InAppProduct inAppProduct = inflateProduct(productCursor);
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout detailEntry = (LinearLayout)inflater.inflate(R.layout.list_item_trip_product, null);
			// The shading follows the cursor position, not the number of rows added: positions 0
			// and 2 get the light background and 1 and 3 the dark one, even when reading starts
			// partway through.
			if (pos%2 == 0) {
				detailEntry.setBackgroundResource(R.drawable.list_item_background_light);
			} else {
				detailEntry.setBackgroundResource(R.drawable.list_item_background_dark);
			}
			ImageView productImg = (ImageView)detailEntry.findViewById(R.id.tripImg);
			productImg.setImageResource(PurchaseManager.getInstance().getProductTypeIcon(inAppProduct.getProductType()));
			TextView nameText = (TextView)detailEntry.findViewById(R.id.tripName);
			nameText.setText(inAppProduct.getName());

			TextView descText = (TextView)detailEntry.findViewById(R.id.tripStats);
			// A null or empty description removes the stats line from the layout instead of
			// leaving a blank gap.
			if (inAppProduct.getDescription() != null && inAppProduct.getDescription().length() > 0) {
				descText.setText(inAppProduct.getDescription());						
			} else {
				descText.setVisibility(GONE);
			}
			
			setupPurchaseButton(detailEntry, inAppProduct);

			detailEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (productListItemClickedListener != null) {
						productListItemClickedListener.onProductItemClicked(inAppProduct);
					}
				}
			});

			addView(detailEntry);
		}
	}

	/**
	 * Unlike the cursor path, these rows have no alternating backgrounds and no click listener,
	 * and the name is upper-cased.
	 */
	public void addProducts(final ArrayList<InAppProduct> products) {
		ListView productList = new ListView(mActivity);
		// Resource id 0 is passed because getView is overridden and inflates
		// list_item_trip_product itself, reusing convertView when the ListView recycles a row.
		productList.setAdapter(new ArrayAdapter<InAppProduct>(mActivity, 0, products) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View listItem = null;
				if(convertView != null) {
					listItem = convertView;
				} else {
					LayoutInflater layoutInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listItem = layoutInflater.inflate(R.layout.list_item_trip_product, null);
				}

				ImageView icon = (ImageView)listItem.findViewById(R.id.tripImg);
				TextView productName = (TextView)listItem.findViewById(R.id.tripName);
				TextView productDesc = (TextView)listItem.findViewById(R.id.tripStats);
				
				InAppProduct inAppProduct = products.get(position);
				icon.setImageResource(PurchaseManager.getInstance().getProductTypeIcon(inAppProduct.getProductType()));
				if (inAppProduct.getName() != null) {
					productName.setText(inAppProduct.getName().toUpperCase());
				}
				productDesc.setText(inAppProduct.getDescription());
				setupPurchaseButton(listItem, inAppProduct);

				return listItem;
			}
		});

		addView(productList);
	}

	/**
	 * Only unpurchased products get changes here; for purchased ones the button is left as the
	 * layout defines it.
	 */
	protected void setupPurchaseButton(View listItem,
			final InAppProduct inAppProduct) {
		if (!PurchaseManager.getInstance().isPurchased(inAppProduct.getProductId())) {
			Button productPurchase = (Button)listItem.findViewById(R.id.buttonPurchase);
			productPurchase.setVisibility(VISIBLE);
			productPurchase.setEnabled(true);
			if (inAppProduct.isFree()) {		
				productPurchase.setText(getString(R.string.free));
			} else {
				// Prices are always shown in US-dollar format regardless of device locale, so a
				// price of 4.99 shows as "$4.99".
				productPurchase.setText(NumberFormat.getCurrencyInstance(Locale.US).format(inAppProduct.getUsdPrice()));
			}
			productPurchase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A WelvavexException thrown by the purchase call becomes a toast instead
						// of reaching the click handler.
						PurchaseManager.getInstance().makePurchase(mActivity, inAppProduct);
					} catch (WelvavexException e) {
						mActivity.showToast(e.getMessage());
					}
				}
			});
		} 
	}

	/**
	 * Called once per cursor record, with the cursor already moved to that record; it must not
	 * move the cursor, or addProducts would skip or repeat records.
	 */
	abstract protected InAppProduct inflateProduct(Cursor s);

	public interface ProductListItemClickedListener {

		public void onProductItemClicked(InAppProduct product);
		
	}
	
	public void setProductListItemClickedListener(ProductListItemClickedListener productListItemClickedListener) {
		this.productListItemClickedListener = productListItemClickedListener;
	}
	
}

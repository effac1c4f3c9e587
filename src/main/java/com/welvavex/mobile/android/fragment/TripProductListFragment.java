/*
 * Shows a list of in-app trip products backed by a SQLite pagination table named by the caller.
 * setTripList and createAdapter both clear that table, insert the given products and open a cursor
 * over it for a TripProductListAdapter; setTripList also closes the old adapter's cursor and
 * installs the new adapter. The adapter counts rows from the table, rebuilds each row's product
 * from the cursor, and opens a details, purchase or package screen through launchTripView or
 * starts a purchase from the row button. A purchase-completed local broadcast redraws the rows so
 * their buttons pick up the new purchase state. onActivityCreated must run before the other
 * methods because it sets sqliteTM and the list view they use.
 */
package com.welvavex.mobile.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.inapp.PackageViewActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.TripPurchaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class TripProductListFragment extends WelvavexFragment
{
	/** database object to get the sqlite application context */
	private SQLiteTripManager sqliteTM;
	
	private ListView tripProductListView;
	/**
	 * When true each row title is prefixed with its 1-based position, so position 2 shows "3. "
	 * before the name.
	 */
	private boolean useNumbering = true;
	/**
	 * May stay null if the layout has no loadmore view, which is why showLoadingBar checks it.
	 */
	private ProgressBar mLoadProgress = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_list_fragment, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The cast requires the TripManager singleton to be the SQLite implementation, or a
		// ClassCastException is thrown here.
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();

		tripProductListView = (ListView) findViewById(R.id.triplist);
		mLoadProgress=  (ProgressBar) findViewById(R.id.loadmore);

		// The action string must match the one tested in broadcastReceived, or purchases will not
		// refresh the list.
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent)
	{
		super.broadcastReceived(context, action, intent);
		
		// Redrawing makes fillTripProductInfo ask PurchaseManager again, so a just-bought
		// product's button changes from price to open.
		if("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action))
		{
			((TripProductListAdapter)tripProductListView.getAdapter()).notifyDataSetChanged();
		}
	}

	public void setUseNumbering(boolean useNumbering)
	{
		this.useNumbering = useNumbering;
	}

	/**
	 * Displays the given trip products in the list.
	 * 
	 * @param tripVec
	 *            - Vector containing trip objects
	 */
	public void setTripList(Vector<InAppTripProduct> tripVec)
	{
		// Clear the pagination table before inserting
		sqliteTM.clearPaginationResults("TRIP_DB_TRIP_PACKAGE_TABLE");
		
		// Insert the trip into search Trip result table for Pagination
		sqliteTM.insertPaginationData("TRIP_DB_TRIP_PACKAGE_TABLE", tripVec);

		// Now create the cursor
		Cursor cur = sqliteTM.getPaginationResultsCursor("TRIP_DB_TRIP_PACKAGE_TABLE");

		// The old cursor is closed only after the new one is opened, and the instanceof test also
		// skips the null adapter on the first call.
		TripProductListAdapter tripAdapter = new TripProductListAdapter(mActivity, cur, "TRIP_DB_TRIP_PACKAGE_TABLE");
		
		ListAdapter la = tripProductListView.getAdapter();
		if(la instanceof TripProductListAdapter){ ((TripProductListAdapter)la).closeCursor(); }

		setAdapter(tripAdapter);

	}

	/**
	 * The adapter is installed as is; any earlier adapter's cursor stays open, so callers own
	 * closing it.
	 */
	public void setAdapter(TripProductListAdapter adapter){
		tripProductListView.setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener scrollListener)
	{
		tripProductListView.setOnScrollListener(scrollListener);
	}

	/**
	 * This API create the adapter for displaying the trip list.
	 * 
	 * @param tripVec
	 *            - Vector containing trip objects
	 * @param stTableName
	 *            - tablename that holds the trip objects
	 */
	public TripProductListAdapter createAdapter(Vector<InAppTripProduct> tripVec, String stTableName)
	{
		TripProductListAdapter tripAdapter;
		// A null vector returns null without touching the table; otherwise the table is refilled
		// exactly as in setTripList, but the adapter is neither installed nor is any old cursor
		// closed, so the caller passes it to setAdapter.
		if (tripVec == null)
		{
			tripAdapter = null;
		}
		else
		{
			// Clear the pagination table before inserting
			sqliteTM.clearPaginationResults(stTableName);
			
			// Insert the trip into search Trip result table for Pagination
			sqliteTM.insertPaginationData(stTableName, tripVec);

			// Now create the cursor
			Cursor cur = sqliteTM.getPaginationResultsCursor(stTableName);

			tripAdapter = new TripProductListAdapter(mActivity, cur,stTableName);
		}		
		
		return(tripAdapter);
	}
	
	public void showLoadingBar(boolean isVisible){
		if(mLoadProgress != null){
			// GONE rather than INVISIBLE, so the hidden bar takes no layout space.
			mLoadProgress.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Single trips go to the details screen if already purchased, else to the purchase screen;
	 * trip packs always go to the package screen with name, description, child count, media id and
	 * the three tags.
	 */
	protected void launchTripView(InAppTripProduct aProduct)
	{
		if (!aProduct.isTripPack())
		{
			// This uses the one-argument isPurchased, while the row button uses the user id form,
			// so the two checks can disagree.
			boolean purchased = PurchaseManager.getInstance().isPurchased(aProduct.getProductId());

			Intent intent = new Intent(mActivity, (purchased) ? TripDetailsActivity.class : TripPurchaseActivity.class);
			intent.putExtra("productId", aProduct.getProductId());
			intent.putExtra("productType", aProduct.getProductType());
			intent.putExtra("productSku", aProduct.getProductSku());
			intent.putExtra("usdPrice", aProduct.getUsdPrice());

			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(mActivity, PackageViewActivity.class);
			intent.putExtra("productId", aProduct.getProductId());
			intent.putExtra("packageName", aProduct.getName());
			intent.putExtra("packageDescription", aProduct.getDescription());
			intent.putExtra("packageSku", aProduct.getProductSku());
			intent.putExtra("packageType", aProduct.getProductType());
			intent.putExtra("packageTripCount", aProduct.getChildCount());
			intent.putExtra("packageMediaId", aProduct.getMediaObjectId());
			intent.putExtra("packagePrice", aProduct.getUsdPrice());
			intent.putExtra("packageTag1", aProduct.getTag1());
			intent.putExtra("packageTag2", aProduct.getTag2());
			intent.putExtra("packageTag3", aProduct.getTag3());

			startActivity(intent);
		}
	}

	/**
	 * The empty from/to arrays mean SimpleCursorAdapter binds nothing by itself; getView does all
	 * binding from tripsCursor, which the adapter tracks so it can swap it on inserts.
	 */
	public class TripProductListAdapter extends SimpleCursorAdapter
	{
		private LayoutInflater mInflater;
		private UnitFormatter unitFormatter;
		private Cursor tripsCursor = null;
		private String stTableName = null;

		public TripProductListAdapter(Activity context, Cursor cur, String stTableName)
		{
			// The base class gets the fragment's activity while the inflater uses the context
			// argument; flags 0 means no automatic requery.
			super(TripProductListFragment.this.mActivity, R.layout.list_item_trip_product, cur, new String[0], new int[0], 0);
			this.unitFormatter = new UnitFormatter();
			this.stTableName = stTableName;
			this.mInflater = LayoutInflater.from(context);
			tripsCursor = cur;
		}

		public void closeCursor()
		{
			// Nulling the field makes repeated calls no-ops, and afterwards fillTripProductInfo
			// leaves rows unbound.
			if(tripsCursor != null)
			{
				tripsCursor.close();
				tripsCursor = null;
			}
		}

		/**
		 * The count comes from the table, not from the cursor. addItem and addAllItem re-query the
		 * cursor so that it stays in step with the count.
		 */
		public int getCount()
		{
			return sqliteTM.getPaginationCount(stTableName);
		}

		public long getItemId(int position)
		{
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		public void addAllItem(Vector<InAppTripProduct> pTripVec)
		{
			// Appends to the existing table without clearing it, unlike setTripList, then reopens
			// the cursor so it covers the new rows too.
			sqliteTM.insertPaginationData(stTableName, pTripVec);

			if (tripsCursor != null)
			{
				tripsCursor.close();
			}

			// get the new cursor corresponding to inserted items.
			tripsCursor = sqliteTM.getPaginationResultsCursor(stTableName);
			// notifying list view by datasetChanged.
			notifyDataSetChanged();
		}

		/**
		 * Like addAllItem, this replaces the old cursor so the new row is in tripsCursor when
		 * getCount counts it.
		 */
		public void addItem(InAppTripProduct resultsToInsert)
		{
			final Vector<InAppTripProduct> vecProducts = new Vector<InAppTripProduct>();
			vecProducts.add(resultsToInsert);
			// A one-element vector reuses the same bulk insert as addAllItem.
			sqliteTM.insertPaginationData(stTableName, vecProducts);
			if (tripsCursor != null)
			{
				tripsCursor.close();
			}
			tripsCursor = sqliteTM.getPaginationResultsCursor(stTableName);
			notifyDataSetChanged();
		}

		public View getView(int pos, View view, ViewGroup parent)
		{
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.

			// When view is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the view
			// supplied by ListView is null.

			// Otherwise re-use the existing one
			if (view == null)
			{
				// The holder is stored as the view tag so a recycled view returns it in the else
				// branch; both paths bind the row the same way.
				TripProductListItem pageItemView = new TripProductListItem();
				// Inflate a new view
				view = mInflater.inflate(R.layout.list_item_trip_product, null);

				// set the tag for the above view
				view.setTag(pageItemView);

				// fill the details
				fillTripProductInfo(pageItemView, pos, view);
			}
			else
			{
				TripProductListItem pageItemView = (TripProductListItem) view.getTag();
				fillTripProductInfo(pageItemView, pos, view);
			}
			return view;
		}

		private void fillTripProductInfo(TripProductListItem itemView, int pos, View view)
		{
			if (tripsCursor != null)
			{
				// getInAppTripProduct moves the cursor to pos, so this call must come before the
				// three reads below, which use the current row.
				final InAppTripProduct product = getInAppTripProduct(pos);
				// Get all the trip information
				String tripTitle = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iatp_trip_name"));
				int tripDifficulty = tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iatp_trip_difficulty"));
				double totalDistance = tripsCursor.getDouble(tripsCursor.getColumnIndex("pagi_iatp_trip_distance"));

				// Set the click listener for that view
				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						launchTripView(product);
					}

				});

				// Even positions get the dark background with 3-pixel padding and odd ones the
				// light one, so position 0 is dark and position 1 light.
				if ((pos % 2) == 0)
				{
					view.setBackgroundResource(R.drawable.list_item_background_dark);
					view.setPadding(3, 3, 3, 3);
				}
				else
				{
					view.setBackgroundResource(R.drawable.list_item_background_light);
				}

				itemView.tripName = (TextView) view.findViewById(R.id.tripName);
				// Child views are looked up again on every bind, so the holder always points at
				// this view's children.
				itemView.tripName.setText((useNumbering ? ((pos + 1) + ". ") : "") + tripTitle);

				itemView.tripStats = (TextView) view.findViewById(R.id.tripStats);

				String difficultyLevel;

				// Difficulty 3 or less is easy, 4 to 6 moderate and 7 or more difficult; a value
				// of 5 shows as moderate.
				if (tripDifficulty <= 3)
				{
					difficultyLevel = getString(R.string.easy);
				}
				else if (tripDifficulty <= 6)
				{
					difficultyLevel = getString(R.string.moderate);
				}
				else
				{
					difficultyLevel = getString(R.string.difficult);
				}
				
				itemView.tripImg = (ImageView)view.findViewById(R.id.tripImg);
				if(product.isFree()){
					itemView.tripImg.setImageResource(R.drawable.trip_icon_free_off);
				}
				else {
					itemView.tripImg.setImageResource(R.drawable.trip_icon_pro_off);
				}
				
				// For a pack with 4 child trips the text starts "4 " plus the trips string and " |
				// " before the distance and difficulty.
				StringBuffer statsString = new StringBuffer();
				if (product.isTripPack()){
					statsString.append(product.getChildCount() + " " + getString(R.string.trips) + " | ");
				}
				
				// Units are refreshed on each bind so a changed preference shows on the next
				// redraw.
				unitFormatter.initOrUpdateToPreferedUnits();
				statsString.append(getString(R.string.distance) + ": " + unitFormatter.getDistanceValue(totalDistance) + " | " + getString(R.string.difficulty) + ": "
						+ difficultyLevel);

				itemView.tripStats.setText(statsString.toString());

				itemView.purchaseButton = (Button) view.findViewById(R.id.buttonPurchase);
				// The button is made visible on every bind, since a recycled view carries the
				// earlier row's state.
				itemView.purchaseButton.setVisibility(View.VISIBLE);
				
				// Purchased products show the open label and do the same as tapping the row;
				// others show the free label or a US-dollar price, so 2.99 becomes "$2.99".
				if(PurchaseManager.getInstance().isPurchased(product.getProductId(), ConfigurationManager.userId.get(), true))
				{
					itemView.purchaseButton.setText(R.string.open);
					itemView.purchaseButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							launchTripView(product);
						}
					});
				}
				else
				{
					if(product.isFree()){
						itemView.purchaseButton.setText(getString(R.string.free));						
					}
					else {
						itemView.purchaseButton.setText(NumberFormat.getCurrencyInstance(Locale.US).format(product.getUsdPrice()));						
					}
					itemView.purchaseButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							try
							{
								// A failed purchase start is shown to the user as a toast instead
								// of propagating out of the click.
								PurchaseManager.getInstance().makePurchase(mActivity, product);
							}
							catch (WelvavexException e)
							{
								mActivity.showToast(e.getMessage());
							}
						}
					});
				}

			}
		}

		/**
		 * Moves the cursor to pos and builds a product from the pagi_iap columns plus the child
		 * count; returns null when there is no cursor, and leaves the cursor on that row for the
		 * caller.
		 */
		private InAppTripProduct getInAppTripProduct(int pos)
		{
			InAppTripProduct aProduct = null;

			if (tripsCursor != null)
			{
				tripsCursor.moveToPosition(pos);
				aProduct = new InAppTripProduct();

				int Product_id = tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iap_prod_id"));
				String Product_type = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_prod_type"));
				String Product_sku = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_prod_sku"));
				double usd_price = tripsCursor.getDouble(tripsCursor.getColumnIndex("pagi_iap_usd_price"));
				String name = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_name"));
				String description = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_description"));
				int media_object_id = tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iap_media_id"));
				String tag1 = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_tag1"));
				String tag2 = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_tag2"));
				String tag3 = tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_tag3"));
				int childCount = tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iatp_count"));

				aProduct.setProductId(Product_id);
				aProduct.setProductType(Product_type);
				aProduct.setProductSku(Product_sku);
				aProduct.setUsdPrice(usd_price);
				aProduct.setName(name);
				aProduct.setDescription(description);
				aProduct.setMediaObjectId(media_object_id);
				aProduct.setTag1(tag1);
				aProduct.setTag2(tag2);
				aProduct.setTag3(tag3);
				aProduct.setChildCount(childCount);
			}
			return aProduct;
		}

		/**
		 * Holds the child views of a list row.
		 */
		private class TripProductListItem
		{
			/**
			 * Refilled on each bind by fillTripProductInfo.
			 */
			private TextView tripName = null;
			private TextView tripStats = null;
			private ImageView tripImg = null;
			private Button purchaseButton = null;
		}

	}

	/*
	 * Clears the trip list.
	 */
	public void clearList()
	{
		// Empties the trip_container layout found in the fragment's view; it does not close the
		// adapter's cursor or change the list adapter.
		LinearLayout tripList = (LinearLayout) findViewById(R.id.trip_container);
		tripList.removeAllViews();
	}
}

/*
 * Builds a purchase screen for one place that offers Elite membership, a combined Elite and
 * Platinum offer, or Platinum alone, depending on whether the user is already Elite. setupView
 * wires the buttons, shows default prices and asks PurchaseManager for store prices, which replace
 * the price fields and button labels when they arrive. The view stays hidden until show records
 * the place and calls updateViews. updateViews sets each section's text and visibility and starts
 * asynchronous loads of the coverage image and the county list. The Platinum buttons lead to
 * purchasePlatinum, which resolves a product id and passes it to PurchaseManager with the current
 * price.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.PlatCoverageActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.Inventory;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SkuDetails;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetPlatCounties;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ElitePlatinumPurchaseView extends WelvavexView {
	
	/**
	 * Place shown on screen; set only by show and read by updateViews, the coverage click handler
	 * and purchasePlatinum.
	 */
	int placeId;
	String placeCode;
	String placeName;
	/**
	 * Fallback dollar prices, used for button labels and passed to makePurchase until store SKU
	 * details replace them.
	 */
	double priceEliteMonthly = 2.99;
	double pricePlatFull = 39.99;
	double pricePlatUpgrade = 19.99;

	/**
	 * Banner that asks a user who is neither Elite nor logged in to log in; updateViews hides it
	 * in every other case.
	 */
	View loginBanner;
	
	public ElitePlatinumPurchaseView(Context context) {
		super(context);
		
		setupView();
	}
	public ElitePlatinumPurchaseView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupView();
	}
	
	protected void setupView() {
		// Hidden here so nothing shows before show has filled in the place; updateViews makes it
		// visible at its end.
		setVisibility(GONE);
		
		loginBanner = findViewById(R.id.login_banner);
		loginBanner.setBackgroundColor(getResources().getColor(R.color.OffTheGridBannerDark));
		
		SuccessFailListener skuDetailsListener = new SuccessFailListener() {
			@Override
			public void success(Object successfulItem) {
				try {
					Inventory inv = (Inventory)successfulItem;
					
					SkuDetails platFullDetails = inv.getSkuDetails("platfull");
					if(platFullDetails != null) {
						// The first character of the store price string is dropped before parsing,
						// so "$39.99" becomes 39.99. The raw string labels both the renew and full
						// buttons, since both buy the same product.
						pricePlatFull = Double.parseDouble(platFullDetails.getPrice().substring(1));

						((Button)findViewById(R.id.button_platinum_renew)).setText(platFullDetails.getPrice());
						((Button)findViewById(R.id.button_platinum_full)).setText(platFullDetails.getPrice());
					}
					
					SkuDetails platUpgradeDetails = inv.getSkuDetails("platupgrade");
					if(platUpgradeDetails != null) {
						pricePlatUpgrade = Double.parseDouble(platUpgradeDetails.getPrice().substring(1));

						((Button)findViewById(R.id.button_platinum_upgrade)).setText(platUpgradeDetails.getPrice());
					}
					
					// The Elite price only changes the subtext, through the price variant of the
					// subtext string; no button label is set from it.
					SkuDetails eliteDetails = inv.getSkuDetails("elitemonthly2");
					if(eliteDetails != null) {

						priceEliteMonthly = Double.parseDouble(eliteDetails.getPrice().substring(1));

						((TextView)findViewById(R.id.elite_subtext)).setText(String.format(getString(R.string.off_the_grid_maps_elite_subtext_price), eliteDetails.getPrice()));
						
					}
					
				} catch(Exception e) {
					// A parse or cast failure skips the SKUs not yet handled in this result, while
					// prices already parsed stay set.
					e.printStackTrace();
				}
			}

			@Override
			public void failure(Object failureItem, String exceptionMsg) {
				Debug.debugWrite("getSkuDetails failed: " + exceptionMsg);
			}
		};
		 
		//Go Elite button
		 ((Button)findViewById(R.id.button_join_elite)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Elite is bought through the upgrade activity, not through purchasePlatinum.
				mActivity.getOutdoorsApplication().showUpgradeActivity(mActivity);
			}
		 });
		 
		 //Buy Platinum full button
		 OnClickListener platinumFull = new OnClickListener() {
			 // Shared by the full and renew buttons, so renewing buys the same full Platinum
			 // product at the same price.
			 public void onClick(View v) {
				 purchasePlatinum(false);
			 }
		 };
		 ((Button)findViewById(R.id.button_platinum_full)).setOnClickListener(platinumFull);

		 //Renew Platinum button
		 ((Button)findViewById(R.id.button_platinum_renew)).setOnClickListener(platinumFull);
		 
		 //Buy Platinum upgrade button
		 ((Button)findViewById(R.id.button_platinum_upgrade)).setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 purchasePlatinum(true);
			 }
		 });

		 ((Button)findViewById(R.id.button_platinum_renew)).setText("$" + pricePlatFull);
		 ((Button)findViewById(R.id.button_platinum_full)).setText("$" + pricePlatFull);
		 ((Button)findViewById(R.id.button_platinum_upgrade)).setText("$" + pricePlatUpgrade);
		 
		 ((TextView)findViewById(R.id.elite_subtext)).setText(getString(R.string.off_the_grid_maps_elite_subtext));

		 // Both requests report to the same listener, one with the flag false and one with true,
		 // so a later successful result overwrites the prices and labels set by an earlier one.
		 PurchaseManager.getInstance().getSkuDetails(skuDetailsListener, false);
		 PurchaseManager.getInstance().getSkuDetails(skuDetailsListener, true);
	}

	/**
	 * Must run before the screen appears; each call replaces the place and rebuilds all content
	 * through updateViews.
	 */
	public void show(int placeId, String placeCode, String placeName) {
		this.placeId = placeId;
		this.placeCode = placeCode;
		this.placeName = placeName;
		updateViews();
	}
	
	public void updateViews() {
	
		// Elite status drives most choices below: Elite users see the Platinum-only section, while
		// others see the Elite offer and, when the place has Platinum, the combined offer.
		boolean isElite = PurchaseManager.getInstance().isElite();
		
		if(!isElite && !LoginManager.getInstance().isUserLoggedIn()) {
			((TextView)loginBanner.findViewById(R.id.title)).setText(R.string.already_a_member);
			((ImageButton)loginBanner.findViewById(R.id.button)).setImageResource(R.drawable.button_otg_login);
			((ImageButton)loginBanner.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					LoginManager.getInstance().login(mActivity, true, "ElitePlatinumPurchaseView");
				}
			});
			
			loginBanner.setVisibility(VISIBLE);
		} else {
			loginBanner.setVisibility(GONE);
		}
		
		//Show an example map
		((ImageView)findViewById(R.id.image_map)).setImageResource(isElite ? R.drawable.image_map_plat : R.drawable.image_map); 
		
		//Title of the screen includes place name
		((TextView)findViewById(R.id.maps_title)).setText(placeName + " " + (isElite ? getString(R.string.private_land_maps) : getString(R.string.off_the_grid_maps)));
		
		//Elite description and purchase button is visible only if we're not already an elite member
		findViewById(R.id.elite_purchase).setVisibility(isElite ? GONE : VISIBLE);
		((TextView)findViewById(R.id.elite_summary)).setText(String.format(getString(R.string.off_the_grid_maps_elite_summary), placeName));
		
		//Add lines from our list of places into the elite description
		StringBuilder eliteMapTypes = new StringBuilder("\n\t\t" + getString(R.string.off_the_grid_maps_county));
		
		// The county line is always listed. Each check below adds a line only when the place has
		// child places of that type, so a place with only wilderness areas gives two lines.
		if(PlacesManager.getInstance().hasChildPlaces(placeId, "NationalPark"))
			eliteMapTypes.append("\n\t\t" + getString(R.string.off_the_grid_maps_national_park));
		
		if(PlacesManager.getInstance().hasChildPlaces(placeId, "Wilderness"))
			eliteMapTypes.append("\n\t\t" + getString(R.string.off_the_grid_maps_wilderness));

		if(PlacesManager.getInstance().hasChildPlaces(placeId, "GameManagementUnit"))
			eliteMapTypes.append("\n\t\t" + getString(R.string.off_the_grid_maps_hunt_unit));
		
		((TextView)findViewById(R.id.elite_description)).setText(String.format(getString(R.string.off_the_grid_maps_elite), eliteMapTypes.toString()));
		
		//Elite + Platinum offer is visible only if we're not elite and Platinum is available for this place
		findViewById(R.id.elite_platinum_purchase).setVisibility(isElite || !PlacesManager.getInstance().isPlatinumAvailable(placeCode) ? GONE : VISIBLE);
		((TextView)findViewById(R.id.elite_platinum_title)).setText(String.format(getString(R.string.off_the_grid_maps_elite_platinum_title), placeName));

		//Platinum coverage summary
		((TextView)findViewById(R.id.platinum_coverage)).setText(String.format(getString(R.string.off_the_grid_maps_platinum_coverage), placeName));

		//Platinum details are visible only if we are already elite
		findViewById(R.id.platinum_purchase).setVisibility(isElite ? VISIBLE : GONE);
		((TextView)findViewById(R.id.platinum_subtext)).setText(String.format(getString(R.string.off_the_grid_maps_platinum_title), placeName));
		
		// Places with game management units get the summary variant that mentions them.
		if(PlacesManager.getInstance().hasChildPlaces(placeId, "GameManagementUnit"))
			((TextView)findViewById(R.id.platinum_summary)).setText(String.format(getString(R.string.off_the_grid_maps_platinum_summary_gmu), placeName));
		else 
			((TextView)findViewById(R.id.platinum_summary)).setText(String.format(getString(R.string.off_the_grid_maps_platinum_summary), placeName));

		((TextView)findViewById(R.id.county_list)).setText(null);

		((ImageButton)findViewById(R.id.image_plat_coverage)).setBackgroundDrawable(null);
		((ImageButton)findViewById(R.id.image_plat_coverage2)).setBackgroundDrawable(null);
		
		// Both coverage images open the same activity for the current place; the fields are read
		// at click time, so they follow the latest show call.
		View.OnClickListener showPlatActivity = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, PlatCoverageActivity.class);
				i.putExtra("extra_place_code", placeCode);
				i.putExtra("extra_place_id", placeId);
				mActivity.startActivity(i);
			}
		};
		
		((ImageButton)findViewById(R.id.image_plat_coverage)).setOnClickListener(showPlatActivity);
		((ImageButton)findViewById(R.id.image_plat_coverage2)).setOnClickListener(showPlatActivity);
		
		// A null state code skips the image download, so both coverage images stay empty after
		// being cleared above.
		String stateCode = PlacesManager.getInstance().getStateCodeByStateName(placeCode);
		
		if(stateCode != null) {
			String url = "https://assets.example/states/platcoverage/" + stateCode + ".png";
	
			// The task fills the first coverage image itself. On success it passes back the cached
			// File, which is decoded again on the UI thread for the second image.
			new ImageCacheTask(mActivity, stateCode + ".png", (ImageButton)findViewById(R.id.image_plat_coverage), new SuccessFailListener() {
				@Override
				public void success(Object successfulItem) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((ImageButton)findViewById(R.id.image_plat_coverage2)).setBackgroundDrawable(
									new BitmapDrawable(getResources(),
											BitmapFactory.decodeFile(((File)successfulItem).getAbsolutePath())));
						}
					});
					
				}
	
				// A failed download leaves both images empty.
				@Override
				public void failure(Object failureItem, String exceptionMsg) {
				}
			}).execute(url);
		}
		
		((TextView)findViewById(R.id.elite_platinum_summary)).setText(getString(R.string.off_the_grid_maps_elite_platinum_summary));

		// The default summary set just above stays if this call fails or its result cannot be
		// used. On success, the summary shows the county count and the list shows the raw text.
		new GetPlatCounties(new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							final String platCounties = ((GetPlatCounties)successfulMethod).getPlatCounties();
							
							// StringUtils.split drops empty tokens, so "A,,B" counts 2. For a null
							// list split returns null, and the exception that follows is
							// swallowed, which keeps the default summary.
							int numPlatCounties = StringUtils.split(platCounties, ',').length;
							
							((TextView)findViewById(R.id.elite_platinum_summary)).setText(String.format(getString(R.string.off_the_grid_maps_elite_platinum_summary_no), numPlatCounties));
							((TextView)findViewById(R.id.county_list)).setText(platCounties);
							
						} catch(Exception e) {
						}
					}
				});
				
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				//Ignore
			}
		}, this.placeId).execute();
		
		// Upgrade and renew offers appear only for users PurchaseManager marks eligible. The renew
		// text shows the date one year from today in the short locale format; the upgrade text
		// uses the stored Elite expiration.
		if(PurchaseManager.getInstance().isEligibleForPlatinumUpgrade()) { 

			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, 1);
			Date eliteExpiration = c.getTime();
			
			((TextView)findViewById(R.id.text_platinum_upgrade)).setText(String.format(getString(R.string.off_the_grid_maps_platinum_upgrade), PurchaseManager.getInstance().getEliteExpiration()));
			((TextView)findViewById(R.id.text_platinum_renew)).setText(String.format(getString(R.string.off_the_grid_maps_platinum_renew), placeName, SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(eliteExpiration)));
			
			findViewById(R.id.button_platinum_upgrade).setVisibility(VISIBLE);
			findViewById(R.id.text_platinum_upgrade).setVisibility(VISIBLE);
			findViewById(R.id.text_platinum_renew).setVisibility(VISIBLE);

		} else {
			findViewById(R.id.button_platinum_upgrade).setVisibility(GONE);
			findViewById(R.id.text_platinum_upgrade).setVisibility(GONE);
			findViewById(R.id.text_platinum_renew).setVisibility(GONE);			
		}

		((Button)findViewById(R.id.button_platinum_renew)).setText("$" + pricePlatFull);
		((Button)findViewById(R.id.button_platinum_full)).setText("$" + pricePlatFull);
		((Button)findViewById(R.id.button_platinum_upgrade)).setText("$" + pricePlatUpgrade);

		// Shown only after every section is filled, undoing the GONE set in setupView.
		setVisibility(VISIBLE);
	}
	
	/**
	 * The product id comes from the parent place when the place code has one with a positive id,
	 * and from the place code otherwise. The upgrade flag picks the SKU and price: true sends
	 * "platupgrade" with pricePlatUpgrade.
	 */
	protected void purchasePlatinum(boolean upgrade) {
		try {
			int product;
			
			int parentProductId = PlacesManager.getInstance().getParentPlaceIdForPlaceCode(this.placeCode);
			if(parentProductId > 0)
				product = PlacesManager.getInstance().getProductIdForPlaceId(parentProductId, true, upgrade);
			else {
				product = PlacesManager.getInstance().getProductIdForPlaceCode(this.placeCode, true, upgrade);
			}
			
			PurchaseManager.getInstance().makePurchase(mActivity, product, 
					upgrade ? "platupgrade" : "platfull",
					upgrade ? pricePlatUpgrade : pricePlatFull, false);
			
		} catch(WelvavexException te) {
			// Errors of this type reach the user as a toast carrying the exception's message.
			mActivity.showToast(te.getMessage());
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.elite_platinum_purchase;
	}
}

/*
 * Shows a state's Platinum coverage as an image fetched by state code, a title and the list of
 * covered counties. Nothing loads until setupView is called with a place code and id. The county
 * list arrives asynchronously and is written on the UI thread.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetPlatCounties;

public class PlatCoverageView extends WelvavexView {

	public PlatCoverageView(Context context) {
		super(context);
	}
	
	public PlatCoverageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupView(String placeCode, int placeId) {
		
		final ImageView image = (ImageView)findViewById(R.id.image);

		// The place code is looked up as a state name, and the resulting code names both the
		// cached file and the image path.
		String stateCode = PlacesManager.getInstance().getStateCodeByStateName(placeCode);
		
		// A null state code gives "null.png" here, unlike ElitePlatinumPurchaseView, which checks
		// for null first.
		// The coverage images are on the app's own server (FileCacheTask puts a path there).
		String url = "/WebServices/Api/Resource/Files/PlatCoverage/" + stateCode + ".png";

		// With a null listener the task only fills the image, and no success or failure reaches
		// this view.
		new ImageCacheTask(mActivity, stateCode + ".png", image, null).execute(url);
		
		final TextView title = (TextView)findViewById(R.id.title);
		// The title is formatted with the state code, not a place name.
		title.setText(String.format(getString(R.string.off_the_grid_maps_platinum_coverage), stateCode));

		final TextView countyList = (TextView)findViewById(R.id.county_list);
		
		new GetPlatCounties(new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// A failed call or an unusable result leaves the county list as the
							// layout defines it.
							countyList.setText(((GetPlatCounties)successfulMethod).getPlatCounties());
						} catch(Exception e) {
						}
					}
				});
				
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				//Ignore
			}
		}, placeId).execute();
	}

	@Override
	protected int getLayout() {
		return R.layout.plat_coverage;
	}
}

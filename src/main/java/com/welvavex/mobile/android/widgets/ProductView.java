/*
 * Fills the product_view layout for one InAppProduct: its name, its description, a purchase
 * button, and up to three "+ tag" feature lines. It also shows a thumbnail that is fetched in the
 * background by GetMedia. The fetch callbacks store the image in productThumbnail and post to a
 * handler on the main looper. That handler applies the image and hides feature_layout whenever
 * there is no image. setupProduct can be called again for another product because it resets the
 * button and the feature list first.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.text.NumberFormat;
import java.util.Locale;

public class ProductView extends WelvavexView {

	/**
	 * Written by the GetMedia callbacks or by setupProduct, and read only by the handler, which
	 * means each write must happen before the empty message is sent.
	 */
	private Drawable productThumbnail = null;
	private Handler thumbnailHandler;

	public ProductView(Context context) {
		super(context);
		initHandler(context);
	}

	public ProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHandler(context);
	}

	private void initHandler(Context context) {
		// Bound to the main looper, so image and visibility changes run on the main thread
		// whichever thread sends the message.
		thumbnailHandler = new Handler(context.getMainLooper()) {

			@Override
			public void handleMessage(Message handlerMessage) {
				ImageView packImg = (ImageView)findViewById(R.id.productImg);
				if(packImg != null) {
					packImg.setImageDrawable(productThumbnail);
				}
				if(productThumbnail == null) {
					findViewById(R.id.feature_layout).setVisibility(GONE);
				} else {
					findViewById(R.id.feature_layout).setVisibility(VISIBLE);
				}
			}

		};
	}

	@Override
	protected int getLayout() {
		return R.layout.product_view;
	}

	public void setupProduct(final InAppProduct inAppProduct) {
		TextView productName = (TextView)findViewById(R.id.productName);
		TextView productDesc = (TextView)findViewById(R.id.productDesc);
		LinearLayout featureList = (LinearLayout)findViewById(R.id.featureList);

		Button productPurchase = (Button)findViewById(R.id.productPurchase);
		// Hidden first so that a view reused for a purchased product shows no stale button.
		productPurchase.setVisibility(GONE);

		// A media id of -1 skips the request, and the handler then hides feature_layout because
		// the thumbnail is null.
		if (inAppProduct.getMediaObjectId() != -1) {
			new GetMedia(new RestAPISuccessFailureListener() {
				@Override
				public void onRestAPIMethodCallSuccess(
						RestAPIMethod successfulMethod) {
					byte[] imgData = ((GetMedia)successfulMethod).getData();
					// The returned bytes are decoded into a bitmap for the 120x120 size the
					// request asks for.
					ProductView.this.productThumbnail = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imgData, 0, imgData.length));
					thumbnailHandler.sendEmptyMessage(0);
				}

				@Override
				public void onRestAPIMethodCallFailure(
						RestAPIMethod failedMethod, Exception e) {
					// On failure the image is cleared and the feature area is hidden, as it is
					// when there is no media.
					productThumbnail = null;
					thumbnailHandler.sendEmptyMessage(0);
				}
			}, inAppProduct.getMediaObjectId(), Media.TYPE_PHOTO, "Size120x120").execute();
		} else {
			productThumbnail = null;
			thumbnailHandler.sendEmptyMessage(0);
		}

		if (inAppProduct.getName() != null) {
			productName.setText(inAppProduct.getName().toUpperCase());
		}
		productDesc.setText(inAppProduct.getDescription());

		if (!PurchaseManager.getInstance().isPurchased(inAppProduct.getProductId())) {
			productPurchase.setVisibility(VISIBLE);
			productPurchase.setEnabled(true);
			if (inAppProduct.isFree()) {		
				productPurchase.setText(getString(R.string.free));
			} else {
				productPurchase.setText(NumberFormat.getCurrencyInstance(Locale.US).format(inAppProduct.getUsdPrice()));
			}
			productPurchase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Digital map bundles need a logged-in user, so guests get the login
						// prompt instead of a purchase; other products go straight to
						// PurchaseManager.
						if (inAppProduct.isDigitalMapBundle() && ! mActivity.getLoginManager().isUserLoggedIn()) {
							mActivity.promptLoginRegister();							
						} else {
							PurchaseManager.getInstance().makePurchase(mActivity, inAppProduct);
						}
					} catch (WelvavexException e) {
						mActivity.showToast(e.getMessage());
					}
				}
			});
		} 

		// Cleared so that repeated calls do not pile up feature lines from earlier products.
		featureList.removeAllViews();
		// The first TextView is added only if tag1 is present. Tags 2 and 3 each get a new view,
		// so tag1 "Offline maps", an empty tag2 and tag3 "Trails" give two lines: "+ Offline maps"
		// and "+ Trails".
		TextView feature = new TextView(mActivity);
		if (inAppProduct.getTag1() != null && inAppProduct.getTag1().length() != 0) {
			feature.setTextAppearance(mActivity, R.style.TripPackageSubtext);
			feature.setText("+ " + inAppProduct.getTag1());
			featureList.addView(feature);
		}
		
		if (inAppProduct.getTag2() != null && inAppProduct.getTag2().length() != 0) {
			feature = new TextView(mActivity);
			feature.setTextAppearance(mActivity, R.style.TripPackageSubtext);
			feature.setText("+ " + inAppProduct.getTag2());
			featureList.addView(feature);
		}
		if (inAppProduct.getTag3() != null && inAppProduct.getTag3().length() != 0) {
			feature = new TextView(mActivity);
			feature.setTextAppearance(mActivity, R.style.TripPackageSubtext);
			feature.setText("+ " + inAppProduct.getTag3());
			featureList.addView(feature);
		}
	}


}

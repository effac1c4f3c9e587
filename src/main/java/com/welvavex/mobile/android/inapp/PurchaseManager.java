/*
 * Tracks what the signed-in user has bought and turns those records into feature, map-layer and
 * map-type permissions. Paid purchases go through the Google Play billing helper that register
 * builds and makePurchase starts; free products skip Play. Each purchase is stored in the local
 * SQLite store and then reported to the server with DrmInAppPurchase, whose listener records the
 * expiration and starts a full sync. A sync reads Play inventory, resends pending local rows,
 * downloads the server's purchase list, replaces the local rows with it and broadcasts completion.
 * The permission checks read the SQLite store and, when offline, fall back on the last sync time;
 * register must run before makePurchase, getSkuDetails or handleActivityResult can use the helper.
 */
package com.welvavex.mobile.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapSet;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.DuplicateValueException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.restapi.DrmClaimDevicePurchases;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetInAppPurchases;
import com.welvavex.outdoors.gpsapp.restapi.DrmInAppPurchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class PurchaseManager {
	public static final int PREMIUM_LAYER_PLAT = 0;
	public static final int MERCHANT_ID_PAYPAL = 10;
	public static final int PURCHASE_STATE_PURCHASED = 0;

	/**
	 * 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms; the L suffix makes the product long, which
	 * matters for the 32-day value below (2,764,800,000 ms, above the int maximum of
	 * 2,147,483,647).
	 */
	private static final long TEN_DAYS_MILLIS = 10L * 24 * 60 * 60 * 1000;
	private static final long THIRTY_TWO_DAYS_MILLIS = 32L * 24 * 60 * 60 * 1000;
	
	/**
	 * Stays null until instantiate is called, so getInstance returns null before then.
	 */
	private static PurchaseManager instance = null;
	/**
	 * Static and atomic because syncs run on their own threads; set true when a sync starts and
	 * false in both its success and failure branches.
	 */
	private static AtomicBoolean purchaseSyncInProgress = new AtomicBoolean();

	/**
	 * Filled once in the static block below; lookups of unregistered types return null, and the
	 * getters map that to a generic string or -1.
	 */
	private static HashMap<String, Integer> productTypeStrings = new HashMap<String, Integer>();
	private static HashMap<String, Integer> productTypeIcons = new HashMap<String, Integer>();
	private static HashMap<String, Integer> productTypeUnavailableIcons = new HashMap<String, Integer>();
	
	private OutdoorsApplication app;
	/**
	 * Activation results stored per key; ACTIVATION_NONE is only returned by
	 * getActivationKeyResult when nothing is recorded for the key.
	 */
	public static final int ACTIVATION_FAILED = -1;
	public static final int ACTIVATION_NONE = -2;
	public static final int ACTIVATION_NOT_ACTIVATED = 0;
	public static final int ACTIVATION_SUCCESS = 1;

	private SQLitePurchaseManager sqlPurchaseManager;
	/**
	 * Holds only positive layer checks; negative results are never cached, so they are
	 * re-evaluated on every call.
	 */
	private HashMap<Character, Boolean> cachedAuthorizations = new HashMap<Character, Boolean>();
	/**
	 * Cleared by every insert or update of an activation key, so a cached result never outlives a
	 * change made through this class.
	 */
	private HashMap<String, Integer> cachedActivationKeys = new HashMap<String, Integer>();
	/**
	 * Fair lock held while the local purchase rows are cleared and re-inserted during a sync.
	 */
	private final ReentrantLock purchaseSyncLock = new ReentrantLock(true);

	/**
	 * Both flags are written by the setup callback in register and checked by makePurchase before
	 * any Play flow is started.
	 */
	private boolean purchaseAvailable = false;
	private boolean subscriptionsAvailable = false;
	private IabHelper mHelper;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	/**
	 * Set by makePurchase and read later by the purchase-finished listener and the analytics hit,
	 * so it describes the most recently started purchase.
	 */
	private InAppProduct currentProduct;

	public static PurchaseManager getInstance() {
		return instance;
	}
	
	/**
	 * The first call wins; later calls report a developer issue and leave the existing instance in
	 * place.
	 */
	public static void instantiate(PurchaseManager fashelmet) {
		if(instance == null) {
			instance = fashelmet;
		} else {
			WelvavexBaseApplication.notifyDeveloperIssue("PM", "Cannot instantiate PurchaseManager more than once. An instance already exists!", false);
		}
	}
	
	/**
	 * The context must be the OutdoorsApplication itself, because it is cast to that class; any
	 * other Context fails the cast.
	 */
	public PurchaseManager(Context context) {
		app = (OutdoorsApplication) context;

		// The SQLite store is created here, so it must exist before any permission check on this
		// object runs.
		SQLitePurchaseManager.instantiate(context);
		sqlPurchaseManager = SQLitePurchaseManager.getInstance();
	}
	
	public void register(Context context) {
		mHelper = new IabHelper(context, app.getString(R.string.app_public_key));
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				// Runs when billing setup ends; a null result counts as failure, and if the helper
				// was disposed or cleared in the meantime, purchasing and subscriptions are
				// switched off and the helper is dropped.
				@Override
				public void onIabSetupFinished(IabResult result) {
					purchaseAvailable = result != null ? result.isSuccess() : false;
					if (mHelper != null && !mHelper.mDisposed) {
						subscriptionsAvailable = mHelper.subscriptionsSupported();
					} else {
						Log.w("PurchaseManager", "Attempting to use a disposed IabHelper!");
						purchaseAvailable = false;
						subscriptionsAvailable = false;
						mHelper = null;
					}
				}
			});
		} catch (Exception e) {
			// A failure while starting setup leaves purchasing unavailable and makes later helper
			// users see null.
			mHelper = null;
			purchaseAvailable = false;
		}
		
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

			// The developer payload is the product id that makePurchase passes as a decimal
			// string. An empty payload leaves productId at -1 and it is used as is; a payload of
			// "0" is replaced by the current product's id, or the purchase is dropped if there is
			// none.
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Toast.makeText(app, result.getMessage(), Toast.LENGTH_LONG).show();
				} else {
					int productId = -1;
					String payload = purchase.getDeveloperPayload();
					if (payload != null && payload.length() > 0) {
						productId = Integer.parseInt(payload);
					}
					if (productId == 0) {
						if (currentProduct == null) {
							return;
						}
						productId = currentProduct.getProductId();
					}
					
					Debug.debugWrite("PM:: Purchase completed in Google Play for product: " + productId + " " + purchase.getSku());
					
					googleAnalytics_TrackPurchase(purchase);

					// The purchase is stored locally before the server call. The returned row id
					// lets the success listener clear the pending entry, and lets
					// sendPendingPurchasesToWelvavex resend it if the call fails.
					long infoId = sqlPurchaseManager.storePurchase(ConfigurationManager.userId.get(), purchase, productId);
					// The listener gets the same user id and row id as the stored row, so a
					// successful server call clears exactly that pending entry.
					RestAPISuccessFailureListener listener = createPurchaseListener(ConfigurationManager.userId.get(), infoId, purchase);
					
					// Only one-time items are consumed, which lets Play sell them again;
					// subscriptions stay owned in Play.
					boolean isSubs = purchase.mItemType == "subs";
					if (!isSubs) {
						mHelper.consumeAsync(purchase, null);
					}

					// Sends the product id, SKU, subscription flag and Play's signed JSON with its
					// signature; execute is used here, while the sync uses executeInCurrentThread.
					DrmInAppPurchase drmInAppPurchase = new DrmInAppPurchase(listener, productId, purchase.getSku(), isSubs, purchase.getOriginalJson(), purchase.getSignature());
					drmInAppPurchase.execute();
				}
            }
		};
	}
	
	/**
	 * Runs only after helper setup has finished. It queries owned items without SKU details,
	 * consumes one-time items, and stores subscriptions locally when Play reports them purchased
	 * (state 0) and the local store lacks them or has them expired.
	 */
	private void queryGooglePurchases() {
		if (mHelper != null && mHelper.mSetupDone) {
			try {
				Inventory inv = mHelper.queryInventory(false, null);
				if (inv != null) {
					List<Purchase> purchases = inv.getAllPurchases();
					for (Purchase purchase : purchases) {
						if (purchase.mItemType != "subs") {
							try {
								// Each consume is wrapped on its own so one failing item does not
								// stop the rest of the loop.
								mHelper.consume(purchase);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								// A payload that is not a number throws here and skips only that
								// subscription.
								int productId = Integer.parseInt(purchase.mDeveloperPayload);
								if (purchase.getPurchaseState() == 0 && (!isPurchased(productId) || isExpired(productId))) {
									Debug.debugWrite("PM:: Got purchase from Google Play - productId: " + productId + " json: " + purchase.getOriginalJson());
									sqlPurchaseManager.storePurchase(ConfigurationManager.userId.get(), purchase, productId);
								}
							} catch (Exception e) {
								
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one analytics transaction for currentProduct. The name falls back to the SKU; if both
	 * are empty, or Play gave no SKU or order id, nothing is sent.
	 */
	private void googleAnalytics_TrackPurchase(Purchase purchase) {
		if (currentProduct != null) {
			String productName = currentProduct.getName();
			if (productName == null || productName.length() == 0) {
				productName = currentProduct.getProductSku();
				if (productName == null || productName.length() == 0) {
					Log.w("PurchaseManager", "product name must not be null or empty.");
					return;
				}
			}
			
			if (purchase.getSku() == null || purchase.getSku().length() == 0) {
				Log.w("PurchaseManager", "product sku must not be null or empty.");
				return;
			}
			if (purchase.getOrderId() == null || purchase.getOrderId().length() == 0) {
				Log.w("PurchaseManager", "transactionId must not be null or empty.");
				return;
			}

			Tracker myTracker = app.getTracker();
			if (myTracker != null) {
				myTracker.send(new HitBuilders.TransactionBuilder()
					.setTransactionId(purchase.getOrderId())
					.setRevenue(currentProduct.getUsdPrice())
					.setAffiliation("In-App Store")
					.setTax(0)
					.set("productSku", purchase.getSku())
					.set("productName", productName)
					.set("productType", currentProduct.getProductType())
				.build());
			}
		}
	}

	/**
	 * Pro features need elite status or an SD card activation recorded in the store.
	 */
	public boolean hasProFeatureAccess() {
		return isElite() || sqlPurchaseManager.hasSDCardActivation();
	}

	/**
	 * Elite holds if the expiration is still ahead, or if offline and the expiration is later than
	 * the last sync, or if product 104 is not expired. Example: last sync at T, expiration T+5
	 * days, now T+10 days, offline: the second clause is true, so the user stays elite until a
	 * connection is seen.
	 */
	public boolean isElite() {
		long expiration = sqlPurchaseManager.getExpiration("EliteSubscription");
		return expiration > System.currentTimeMillis() ||
				ConfigurationManager.lastPurchaseSyncDate.get() < expiration && !app.isConnectedToNetwork() ||
				!isExpired(104);
	}
	
	public boolean hasHadElite() {
		return sqlPurchaseManager.isPurchased("EliteSubscription", ConfigurationManager.userId.get());
	}
	
	/**
	 * Checks the full membership and then the discounted one with the same online/offline rule as
	 * isElite. expiration is reassigned inside the expression, so the last clause compares against
	 * the discounted expiration; the reassignment only runs if the full-membership clauses are
	 * false.
	 */
	public boolean isPlatinum() {
		long expiration = sqlPurchaseManager.getExpiration("PlatinumMembership");
		return (expiration > System.currentTimeMillis() ||
				ConfigurationManager.lastPurchaseSyncDate.get() < expiration && !app.isConnectedToNetwork()) ||
		(expiration = sqlPurchaseManager.getExpiration("PlatinumDiscountedMembership")) > System.currentTimeMillis() ||
				ConfigurationManager.lastPurchaseSyncDate.get() < expiration && !app.isConnectedToNetwork();
	}

	/**
	 * Maps the place code to a product id, then needs that purchase to carry the
	 * PREMIUM_LAYER_PLAT flag and not be expired.
	 */
	public boolean isPlatinum(String placeCode) {
		int productId = PlacesManager.getInstance().getProductIdForPlaceCode(placeCode, false, false);
		return isPurchased(productId, PREMIUM_LAYER_PLAT) && !isExpired(productId);
	}
	
	public String getPlatinumExpiration(String placeCode) {
		int productId = PlacesManager.getInstance().getProductIdForPlaceCode(placeCode, false, false);
		long expiration = sqlPurchaseManager.getExpiration(productId);
		// Short date in the device's default locale.
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date(expiration));
	}

	/**
	 * The following layer checks are each elite status or an unexpired standalone product with a
	 * fixed id.
	 */
	public boolean isPublicLandLayerAvailable() {
		return isElite() || !isExpired(1);
	}

	public boolean isPrivateLandLayerAvailable() {
		// Private land also unlocks when any digital map bundle carries the 'u' overlay.
		return isPlatinum() || DigitalMapBundlesManager.getInstance().dmbsHaveMapOverlay('u', true);
	}

	public boolean isLakeContoursLayerAvailable() {
		return isElite() || !isExpired(2);
	}

	public boolean isAdvancedWeatherLayerAvailable() {
		return isElite() || !isExpired(999);
	}

	public boolean isForestRoadsLayerAvailable() {
		return isElite() || !isExpired(7819);
	}

	public boolean isMapCachingAvailable() {
		// Caching is always on when the version string resource does not contain "le"; otherwise
		// it needs elite or product 998.
		return !(app.getResources().getString(R.string.app_version_pro_le).contains("le")) || isElite() || !isExpired(998);
	}

	/**
	 * A product id of -1 from the place lookup means no mapping, so the map set's own product id
	 * is checked instead. Map type 'u' needs a platinum-flagged purchase, every other type needs
	 * elite or a plain purchase, and offlineAccess grants both.
	 */
	public void setMapTypePermissions(MapSet mapSet, boolean isElite, boolean offlineAccess) {
		boolean hasPrivateLandAccess = false;
		boolean hasStandardAccess = false;
		
		int productId = PlacesManager.getInstance().getProductIdForPlaceCode(mapSet.getPlaceCode());
		if (isPurchased(productId, PREMIUM_LAYER_PLAT) || (productId == -1 && isPurchased(mapSet.getProductId(), PREMIUM_LAYER_PLAT)) || offlineAccess) {
			hasPrivateLandAccess = true;
		}
		
		if (isElite || isPurchased(productId) || (productId == -1 && isPurchased(mapSet.getProductId())) || offlineAccess) {
			hasStandardAccess = true;
		}
		
		char[] mapTypes = mapSet.getMapTypes();
		for (char mapType : mapTypes) {
			if (mapType == 'u') {
				mapSet.setAccessRightForMapType(mapType, hasPrivateLandAccess);
			} else {
				mapSet.setAccessRightForMapType(mapType, hasStandardAccess);
			}
		}
	}

	/**
	 * The cache is cleared before the write so the next lookup reads the store.
	 */
	public void insertActivationKey(String activationKey) {
		cachedActivationKeys.clear();
		sqlPurchaseManager.insertActivationKey(activationKey);
	}
	
	public void updateActivationResult(String activationKey, boolean successful) {
		cachedActivationKeys.clear();
		sqlPurchaseManager.updateActivationKeyResult(activationKey, successful ? ACTIVATION_SUCCESS : ACTIVATION_FAILED);
	}
	
	/**
	 * A null key skips the store and returns ACTIVATION_NONE. A null from the store is cached, but
	 * it reads back as null, so the store is asked again next time.
	 */
	public int getActivationKeyResult(String activationKey) {
		Integer result = cachedActivationKeys.get(activationKey);
		if (result == null && activationKey != null) {
			result = sqlPurchaseManager.getActivationKeyResult(activationKey);
			cachedActivationKeys.put(activationKey, result);
		}
		return result != null ? result : ACTIVATION_NONE;
	}

	/**
	 * Only positive results are cached, and one shared time stamp is set an hour ahead whenever
	 * any layer passes. Once that time is reached, the whole cache is cleared and every layer is
	 * re-evaluated; a failing check does not move the stamp, so the cache keeps clearing until
	 * some layer passes.
	 */
	public boolean checkLayerAuthorization(char additionalLayerChar) {
		boolean authorized = true;
		Boolean cachedAuthorization = cachedAuthorizations.get(additionalLayerChar);
		boolean mustRefresh = System.currentTimeMillis() >= ConfigurationManager.layerAuthCheckDateTime.get();
		if (cachedAuthorization != null && cachedAuthorization == true && !mustRefresh) {
			return authorized;
		} else if (mustRefresh) {
			cachedAuthorizations.clear();
		}
		
		// Characters not listed below keep authorized = true, so they pass and are cached.
		if (additionalLayerChar == 'b' || additionalLayerChar == 'p') {
			authorized = isPublicLandLayerAvailable();
		} else if (additionalLayerChar == 'u') {
			authorized = isPrivateLandLayerAvailable();
		} else if (additionalLayerChar == 'l') {
			authorized = isLakeContoursLayerAvailable();
		} else if (additionalLayerChar == 'd' || additionalLayerChar == 'q' || additionalLayerChar == 'e' || 
				additionalLayerChar == 'w' || additionalLayerChar == 'f' || additionalLayerChar == 'g') {
			authorized = isAdvancedWeatherLayerAvailable();
		} else if (additionalLayerChar == 'z') {
			authorized = isForestRoadsLayerAvailable();
		}
		
		if (authorized) {
			cachedAuthorizations.put(additionalLayerChar, true);
			// 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour from now.
			ConfigurationManager.layerAuthCheckDateTime.set(System.currentTimeMillis() + 1 * 60 * 60 * 1000);
		}
		
		return authorized;
	}
	
	public String getEliteExpiration() {
		long expiration = sqlPurchaseManager.getExpiration("EliteSubscription");
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date(expiration));
	}
	
	public boolean isEliteExpired(int excludeMerchantId) {
		// The merchant id is passed through to the store, so the result depends on which
		// merchant's rows it skips.
		long expiration = sqlPurchaseManager.getExpiration("EliteSubscription", excludeMerchantId);
		return expiration < System.currentTimeMillis();
	}

	/**
	 * Also true when the subscription has already expired, since any past expiration is below now
	 * + 10 days.
	 */
	public boolean isEliteNearExpired() {
		long expiration = sqlPurchaseManager.getExpiration("EliteSubscription");
		return expiration < System.currentTimeMillis() + TEN_DAYS_MILLIS;
	}

	/**
	 * Needs more than 32 days of elite left.
	 */
	public boolean isEligibleForPlatinumUpgrade() {
		long expiration = sqlPurchaseManager.getExpiration("EliteSubscription");
		return expiration > System.currentTimeMillis() + THIRTY_TWO_DAYS_MILLIS;
	}
	
	public boolean isPurchased(int productId) {
		return sqlPurchaseManager.isPurchased(productId, ConfigurationManager.userId.get(), true);
	}
	
	public boolean isPurchased(int productId, int premiumLayer) {
		return sqlPurchaseManager.isPurchasedWithPremiumLayer(productId, ConfigurationManager.userId.get(), premiumLayer);
	}
	
	public boolean isPurchased(int productId, long userId, boolean testAnonId) {
		return sqlPurchaseManager.isPurchased(productId, userId, testAnonId);
	}

	public boolean isPurchased(String productTypes) {
		return sqlPurchaseManager.isPurchased(productTypes, ConfigurationManager.userId.get());
	}

	/**
	 * A product counts as expired only when its expiration has passed and either the device is
	 * online or the last sync came at or after the expiration. Example: expiration T, last sync
	 * T−1 day, now T+3 days: offline gives false (still usable), online gives true.
	 */
	public boolean isExpired(int productId) {
		long expiration = sqlPurchaseManager.getExpiration(productId);
		return expiration <= System.currentTimeMillis() &&
				(ConfigurationManager.lastPurchaseSyncDate.get() >= expiration || app.isConnectedToNetwork());
	}
	
	public boolean isNearExpired(int productId) {
		long expiration = sqlPurchaseManager.getExpiration(productId);
		return expiration < System.currentTimeMillis() + TEN_DAYS_MILLIS;
	}
	
	public String getExpiration(int productId) {
		long expiration = sqlPurchaseManager.getExpiration(productId);
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date(expiration));
	}

	/**
	 * Unknown types use the generic string; a platinum-flagged purchase gets the platinum suffix
	 * appended.
	 */
	public String getProductTypeString(InAppPurchase inAppPurchase) {
		Integer typeId = productTypeStrings.get(inAppPurchase.getProductType());
		if (typeId == null) {
			typeId = R.string.product_type_generic;
		}
		
		String productType = app.getString(typeId);
		if (inAppPurchase.hasPremiumFlag(PREMIUM_LAYER_PLAT)) {
			productType += app.getString(R.string.product_type_mapbundle_plat);
		}
		
		return productType;
	}

	/**
	 * The icon getters return -1 for types with no registered drawable; only place types have an
	 * unavailable icon.
	 */
	public int getProductTypeIcon(String productType) {
		Integer iconId = productTypeIcons.get(productType);
		return iconId == null ? -1 : iconId;
	}
	
	public int getProductTypeUnavailableIcon(String productType) {
		Integer iconId = productTypeUnavailableIcons.get(productType);
		return iconId == null ? -1 : iconId;
	}

	public static boolean getPurchaseSyncInProgress() {
		return purchaseSyncInProgress.get();
	}

	/**
	 * Runs the sync on a new thread, so the listener's callbacks also run on that thread.
	 */
	public void syncPurchases(final SuccessFailListener listener) {
		new Thread() {
			public void run() {
				syncPurchasesInCurrentThread(listener);
			}
		}.start();
	}
	
	/**
	 * Steps run in order on the calling thread: Play inventory into the store, resend pending
	 * local purchases, then fetch the server list. Only a successful fetch touches the local
	 * purchase rows.
	 */
	public void syncPurchasesInCurrentThread(final SuccessFailListener listener) {
		purchaseSyncInProgress.set(true);

		queryGooglePurchases();
		
		sqlPurchaseManager.sendPendingPurchasesToWelvavex();
		
		DrmGetInAppPurchases getPurchases = new DrmGetInAppPurchases(null);
		getPurchases.executeInCurrentThread();
		
		if(!getPurchases.isFailed()) {
			purchaseSyncLock.lock();
	
			try {
				ArrayList<InAppPurchase> purchases = getPurchases.getPurchases();
				// The server list replaces every local row for the user, so an empty list leaves
				// no purchases.
				clearAllPurchasesFromDB();
				if (purchases.size() > 0) {
					sqlPurchaseManager.insertPurchases(ConfigurationManager.userId.get(), purchases);
				}
				
				// Map set permissions are refreshed after the rows are replaced so they reflect
				// the new data.
				DigitalMapBundlesManager.getInstance().refreshMapSetPermissions();

				if(listener != null) {
					// The listener runs before lastPurchaseSyncDate is updated, so it still sees
					// the previous sync time.
					listener.success(getPurchases);
				}
	
				// This time stamp is what isElite, isPlatinum and isExpired compare against when
				// offline.
				ConfigurationManager.lastPurchaseSyncDate.set(System.currentTimeMillis());
				
				purchaseSyncInProgress.set(false);
				
				LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED"));
			} finally {
				purchaseSyncLock.unlock();				
			}
		} else {
			if(listener != null) {
				listener.failure(getPurchases, getPurchases.getException().getMessage());
			}
	
			purchaseSyncInProgress.set(false);
			
			// The failure path also clears the flag and sends the same broadcast, so listeners
			// learn the sync ended either way.
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED"));}
	}
		
	public void clearAllPurchasesFromDB() {
		sqlPurchaseManager.clearAllPurchases(ConfigurationManager.userId.get());
	}

	/**
	 * Queries a fixed pair of SKUs, subscriptions or one-time items, on the calling thread. A
	 * return of 0 means success; any exception, including a helper that was never set up, leaves
	 * result at -1, so the listener gets failure with "-1".
	 */
	public void getSkuDetails(SuccessFailListener listener, boolean forSubscription) {
		int result = -1;

		Inventory inv = new Inventory();

		List<String> products = new ArrayList<String>();
		if (forSubscription) {
			products.add("elitemonthly2");
			products.add("eliteyearly2");
		} else {
			products.add("platfull");
			products.add("platupgrade");
		}
		try {
			result = mHelper.querySkuDetails(forSubscription ? "subs" : "inapp", inv, products);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == 0) {
			listener.success(inv);
		} else {
			listener.failure(null, "" + result);
		}
	}

	/**
	 * Without the isSub flag, the product keeps InAppProduct's default subscription setting.
	 */
	public void makePurchase(Activity act, int productId, String productSku, double usdPrice) throws WelvavexException {
		InAppProduct product = new InAppProduct();
		product.setProductId(productId);
		product.setProductSku(productSku);
		product.setUsdPrice(usdPrice);
		makePurchase(act, product);
	}
	
	public void makePurchase(Activity act, int productId, String productSku, double usdPrice, boolean isSub) throws WelvavexException {
		InAppProduct product = new InAppProduct();
		product.setProductId(productId);
		product.setProductSku(productSku);
		product.setSubscription(isSub);
		product.setUsdPrice(usdPrice);
		makePurchase(act, product);
	}
	
	/**
	 * Free products are checked first, so they work even when billing is unavailable. They are
	 * stored locally and reported with row id -1 and empty JSON and signature. Paid products need
	 * billing, subscription support if needed, and a positive id. The id becomes the payload that
	 * the finished listener parses; launch errors are only printed.
	 */
	public void makePurchase(Activity act, InAppProduct product) throws WelvavexException {
		this.currentProduct = product;
		if (product.isFree()) {
			sqlPurchaseManager.insertPurchase(ConfigurationManager.userId.get(), 0, -1, product.getProductId(), product.getProductType(), product.getName(), 0, ACTIVATION_FAILED);
			RestAPISuccessFailureListener listener = createPurchaseListener(ConfigurationManager.userId.get(), -1, null);
			DrmInAppPurchase drmInAppPurchase = new DrmInAppPurchase(listener, product.getProductId(), product.getProductSku(), product.isSubscription(), "", "");
			drmInAppPurchase.execute();
		} else if (!purchaseAvailable) {
			throw new WelvavexException(app.getString(R.string.error_market_unavailable));
		} else if (product.isSubscription() && !subscriptionsAvailable) {
			throw new WelvavexException(app.getString(R.string.error_market_subscription_unavailable));
		} else if (product.getProductId() <= 0) {
			throw new WelvavexException(app.getString(R.string.error_product_info));
		} else {
			Debug.debugWrite("PM:: Making purchase for product: " + product.getProductId() + " " + product.getProductSku());
			try {
				if (product.isSubscription()) {
					mHelper.launchSubscriptionPurchaseFlow(act, product.getProductSku(), 98, mPurchaseFinishedListener, Integer.toString(product.getProductId()));
				} else {
					mHelper.launchPurchaseFlow(act, product.getProductSku(), 98, mPurchaseFinishedListener, Integer.toString(product.getProductId()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must be fed the activity's result so the helper can finish a flow started with request code
	 * 98 and invoke mPurchaseFinishedListener; it does nothing before register has built a helper.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			// Pass on the activity result to the helper for handling
			mHelper.handleActivityResult(requestCode, resultCode, data);
		} 
	}
	
	/**
	 * Asks the server to claim purchases made under this device id. On success, the local
	 * anonymous rows are reassigned to the current user, a sync runs on the callback's thread, and
	 * map bundles are re-synced whether that sync succeeds or fails. A failure is ignored.
	 */
	public void moveAnonymousPurchasesToThisUser() {
		DrmClaimDevicePurchases claimDevicePurchases = new DrmClaimDevicePurchases(app.getDeviceId_2(), new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				SQLitePurchaseManager.getInstance().claimAnonymousPurchase(ConfigurationManager.userId.get());
				syncPurchasesInCurrentThread(new SuccessFailListener() {
					
					@Override
					public void success(Object successfulItem) {
						DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
					}
					
					@Override
					public void failure(Object failureItem, String details) {
						DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
					}
				});
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
			}
		});
		claimDevicePurchases.execute();
	}
	
	/**
	 * Builds the server-call listener for one purchase; infoId -1 means no local pending row to
	 * clear.
	 */
	protected RestAPISuccessFailureListener createPurchaseListener(final long userId, final long infoId, 
			final Purchase purchase) {
		return new RestAPISuccessFailureListener() {
			
			// Stores the server's expiration if it sent one, clears the pending row, tells the
			// app, then syncs in the background. Only a successful sync broadcasts completion and
			// shows a notification that opens tab 1 of the main activity.
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				final int productId = ((DrmInAppPurchase)successfulMethod).getProductId();

				DateTime dt = ((DrmInAppPurchase) successfulMethod).getExpirationDate();
				if (dt != null) {
					sqlPurchaseManager.updateExpiration(userId, dt.getTime(), productId);
				}

				// Clear pending purchases/registrations on the phone.
				if (infoId != -1) {
					sqlPurchaseManager.clearRegistrationInfo(infoId);
				}

				app.productPurchased(productId);

				syncPurchases(new SuccessFailListener() {
					
					@Override
					public void success(Object successfulItem) {
						LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED"));
						Intent it = new Intent(app, OffTheGridMapsActivity.class);
						it.putExtra("EXTRA_TAB_TYPE", 1);
						app.showNotification(productId, it, R.string.purchase_completed, R.drawable.status_check, R.drawable.status_check_tab);
					}
					
					@Override
					public void failure(Object failureItem, String details) {
						
					}
				});
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				// A DuplicateValueException is handled exactly like success, so the pending row is
				// still cleared and a sync still runs; any other failure only logs and leaves the
				// row for the next resend.
				if (e instanceof DuplicateValueException) {
					onRestAPIMethodCallSuccess(failedMethod);
				} else {
					Debug.debugWrite("PM:: Failed to send purchase to server: " + e.getMessage());
				}
			}
		};
	}
	
	static {
		// Purchase types get both a string and an icon; place types (County, NationalPark and
		// others) are registered only for icons.
		productTypeStrings.put("EliteSubscription", R.string.product_type_subscription);
		productTypeStrings.put("MapToolsOnlineTools", R.string.product_type_subscription);
		productTypeStrings.put("MapToolsMapCaching", R.string.product_type_subscription);
		productTypeStrings.put("PremiumTrip", R.string.product_type_premiumtrip);
		productTypeStrings.put("FeaturedPremiumTrip", R.string.product_type_premiumtrip);
		productTypeStrings.put("BackpackerMagazinePremiumTrip", R.string.product_type_premiumtrip);
		productTypeStrings.put("BackpackerMagazineFeaturedPremiumTrip", R.string.product_type_premiumtrip);
		productTypeStrings.put("PremiumTripPack", R.string.product_type_premiumtrippack);
		productTypeStrings.put("FeaturedPremiumTripPack", R.string.product_type_premiumtrippack);
		productTypeStrings.put("BackpackerMagazineFeaturedTripPack", R.string.product_type_premiumtrippack);
		productTypeStrings.put("DigitalMapBundlesCounties", R.string.product_type_mapbundle);
		productTypeStrings.put("DigitalMapBundlesParks", R.string.product_type_mapbundle);
		productTypeStrings.put("DigitalMapBundlesState", R.string.product_type_mapbundle_state);
		productTypeStrings.put("MapOverlay", R.string.product_type_mapoverlay);
		productTypeStrings.put("ApplicationFeature", R.string.product_type_app_feature);

		productTypeIcons.put("EliteSubscription", R.drawable.icon_store_elite);
		productTypeIcons.put("MapToolsOnlineTools", R.drawable.icon_store_offline_maps);
		productTypeIcons.put("MapToolsMapCaching", R.drawable.icon_store_maps);
		productTypeIcons.put("PremiumTrip", R.drawable.icon_store_protrips);
		productTypeIcons.put("FeaturedPremiumTrip", R.drawable.icon_store_protrips);
		productTypeIcons.put("BackpackerMagazinePremiumTrip", R.drawable.icon_store_protrips);
		productTypeIcons.put("BackpackerMagazineFeaturedPremiumTrip", R.drawable.icon_store_protrips);
		productTypeIcons.put("PremiumTripPack", R.drawable.icon_store_protrips);
		productTypeIcons.put("FeaturedPremiumTripPack", R.drawable.icon_store_protrips);
		productTypeIcons.put("BackpackerMagazineFeaturedTripPack", R.drawable.icon_store_protrips);
		productTypeIcons.put("DigitalMapBundlesCounties", R.drawable.icon_digitalmaps_county);
		productTypeIcons.put("DigitalMapBundlesParks", R.drawable.icon_digitalmaps_park);
		productTypeIcons.put("DigitalMapBundlesState", R.drawable.icon_digitalmaps_state);
		productTypeIcons.put("MapOverlay", R.drawable.icon_store_overlay);
		productTypeIcons.put("ApplicationFeature", R.drawable.icon_store_generic);

		productTypeIcons.put("County", R.drawable.icon_digitalmaps_county);
		productTypeIcons.put("NationalPark", R.drawable.icon_digitalmaps_park);
		productTypeIcons.put("GameManagementUnit", R.drawable.icon_digitalmaps_gmu);
		productTypeIcons.put("State", R.drawable.icon_digitalmaps_state);
		productTypeIcons.put("Wilderness", R.drawable.icon_digitalmaps_park);

		productTypeUnavailableIcons.put("County", R.drawable.icon_digitalmaps_county_gtfo);
		productTypeUnavailableIcons.put("NationalPark", R.drawable.icon_digitalmaps_park_gtfo);
		productTypeUnavailableIcons.put("GameManagementUnit", R.drawable.icon_digitalmaps_gmu);
		productTypeUnavailableIcons.put("Wilderness", R.drawable.icon_digitalmaps_park_gtfo);
	}

	/**
	 * Disposes the helper and swallows any error; mHelper keeps its reference, which is why the
	 * setup callback checks mDisposed.
	 */
	public void detach() {
		try {
			if (mHelper != null) {
				mHelper.dispose();
			}
		} catch (Exception e) {
		}
	}

	static ArrayList<String> subscriptionsSkus = new ArrayList<String>();
}

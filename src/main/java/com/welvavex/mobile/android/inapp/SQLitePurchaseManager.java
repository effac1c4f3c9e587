/*
 * Keeps the app's in-app purchase records in a local SQLite database with three tables: purchases,
 * store receipts waiting to be registered with the server, and activation keys with their results.
 * One shared instance is created by instantiate and fetched with getInstance, and it opens the
 * database through PurchaseSQLiteOpenHelper when it is constructed. Most queries and writes reuse
 * statements compiled on first use, and each statement has its own lock object so that binding,
 * executing and clearing its bindings happen as one step. Rows whose user is -1 (or NULL in some
 * queries) are anonymous purchases, which claimAnonymousPurchase later moves to a real user.
 * sendPendingPurchasesToWelvavex posts stored receipts to the server and, on success, writes back
 * the returned expiration and deletes the receipt row.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.InAppPurchaseDuplicateSubscriptionException;
import com.welvavex.mobile.exceptions.InAppPurchaseTrialAlreadyUsedException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.restapi.DrmInAppPurchase;

import java.util.ArrayList;

public class SQLitePurchaseManager {

	/**
	 * The single shared instance; it stays null until instantiate runs.
	 */
	private static SQLitePurchaseManager instance;
	
	/**
	 * Creates the shared instance once. A second call reports a developer issue and keeps the
	 * first instance, so the Context passed the second time is ignored.
	 */
	public static void instantiate(Context context) {
		if (instance == null) {
			instance = new SQLitePurchaseManager(context);
		} else {
			WelvavexBaseApplication.notifyDeveloperIssue("SqlPM", "Cannot instantiate SQLitePurchaseManager more than once. An instance already exists!", false);
		}
	}
	
    /**
     * Returns null, after reporting a developer issue, when instantiate has not yet been called,
     * so callers that run early must handle null.
     */
    public static SQLitePurchaseManager getInstance() {
    	if (instance == null) {
    		WelvavexBaseApplication.notifyDeveloperIssue("SqlPM", "SQLitePurchaseManager is not instantiated!", false); 
    	}
    	return instance;
    }	
	
	// Database Various Constants
    public static final String PURCHASE_DB = "PURCHASE_DB";
	/**
	 * Passed to PurchaseSQLiteOpenHelper; raising it makes SQLiteOpenHelper run the helper's
	 * upgrade path on the next open.
	 */
	public static final int PURCHASE_DB_VERSION = 6;
	
	public static final String PURCHASE_DB_PURCHASE_TABLE = "PURCHASE_DB_PURCHASE_TABLE";
	public static final String PURCHASE_DB_ACTIVATION_TABLE = "PURCHASE_DB_ACTIVATION_TABLE";
	public static final String PURCHASE_DB_REGISTER_TABLE = "PURCHASE_DB_REGISTER_TABLE";
	
	public static final String ID = "_id";
	public static final String USER = "user";
	public static final String SIGNED_RECEIPT = "signed_receipt";
	public static final String SIGNATURE = "signature";
	public static final String TIMESTAMP = "timestamp";
	public static final String EXPIRATION = "expiration";
	public static final String PREMIUM_FLAGS = "premium_flags";
	public static final String WELVAVEX_SKU = "sku";
	public static final String PARENT_SKU = "psku";
	public static final String WELVAVEX_PURCHASE_ID = "welvavex_purchase_id";
	public static final String PRODUCT_TYPE = "product_type";
	public static final String PRODUCT_NAME = "product_name";
    public static final String MERCHANT_ID = "merchant_id";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String GOOGLE_PURCHASE_ID = "purchase_id";
	
	public static final String ACTIVATION_KEY = "activation_key";
	public static final String ACTIVATED = "activated";
	
	/**
	 * Each cached statement below is compiled lazily and paired with a lock. A compiled statement
	 * holds its bindings between calls, so two threads binding the same statement at once would
	 * mix their parameters.
	 */
	private SQLiteStatement insertPurchase;
	private final Object insertPurchaseLock = new Object();
	
	private SQLiteStatement insertActivationKey;
	private final Object insertActivationKeyLock = new Object();
	
	private SQLiteStatement updatePurchase;
	private final Object updatePurchaseLock = new Object();
	
	private SQLiteStatement updateActivationKey;
	private final Object updateActivationKeyLock = new Object();
	
	private SQLiteStatement insertRegistrationInfo;
	private final Object insertRegistrationInfoLock = new Object();
	
	private SQLiteStatement fetchPurchased;
	private final Object fetchPurchasedLock = new Object();
	
	private SQLiteStatement fetchPurchasedByType;
	private final Object fetchPurchasedByTypeLock = new Object();
	
	private SQLiteStatement anonPurchaseExists;
	private final Object anonPurchaseExistsLock = new Object();
	
	private SQLiteStatement hasAnonPurchases;
	private final Object hasAnonPurchasesLock = new Object();
	
	private SQLiteStatement fetchExpiration;
	private final Object fetchExpirationLock = new Object();
	
	private SQLiteStatement fetchExpirationByType;
	private final Object fetchExpirationByTypeLock = new Object();
	
	private SQLiteStatement hasSDCardActivation;
	private final Object hasSDCardActivationLock = new Object();
	
	/**
	 * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000. The long literals keep the
	 * multiplication in long arithmetic.
	 */
	public final static long ONE_DAY = 1000l * 60l * 60l * 24l;
	
	private PurchaseSQLiteOpenHelper openHelper;
	
	public SQLitePurchaseManager(Context context) {
		openDataBase(context);
	}

	private final void openDataBase(Context context) {
		// The helper is kept for the life of the manager, and every method asks it for a database.
		openHelper = new PurchaseSQLiteOpenHelper(context,PURCHASE_DB, null, PURCHASE_DB_VERSION);
		// Opening the writable database here makes the helper create or upgrade the schema at
		// construction rather than on the first query.
		openHelper.getWritableDatabase();
	}
	
	/**
	 * A registration callback to notify the state of registrations - 
	 * either succeeded or failed.
	 *
	 */
	public interface OnRegisterListener {
		public void registrationSuccessful();
		public void registrationFailed(String errorMessage);
	}
	
	/**
	 * Records a store purchase in two steps. It first adds a purchase row with expiration -1, no
	 * type or name, premium flags 0 and parent sku -1. It then saves the receipt and signature for
	 * later upload. Returns the receipt row's id, or -1 when the INSERT OR IGNORE stored nothing.
	 */
	public long storePurchase(long userId, Purchase purchase, int welvavexSku) {
		insertPurchase(userId, purchase.getPurchaseTime(), -1, welvavexSku, null, null, 0, -1);
		return saveRegistrationInfo(userId, welvavexSku, purchase.getOriginalJson(), purchase.getSignature());
	}
	
	public void clearRegistrationInfo(long id) {
		// Negative ids are skipped, which covers the -1 that saveRegistrationInfo returns when no
		// row was inserted.
		if (id >= 0) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.execSQL("DELETE FROM " + PURCHASE_DB_REGISTER_TABLE + " WHERE " + ID + "=" + id);
		}
	}

	/**
	 * Reassigns every anonymous row (user NULL or -1) to userId in both the purchase table and the
	 * receipt table. The two updates run outside a transaction, so a failure between them can
	 * leave only the first table changed.
	 */
	public void claimAnonymousPurchase(long userId) {
		ContentValues cv = new ContentValues();
		cv.put(SQLitePurchaseManager.USER, userId);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.update(PURCHASE_DB_PURCHASE_TABLE, cv, "user IS NULL OR user = ?", new String[] { Long.valueOf(-1L).toString() });
		db.update(PURCHASE_DB_REGISTER_TABLE, cv, "user IS NULL OR user = ?", new String[] { Long.valueOf(-1L).toString() });
	}	
	
	/**
	 * Counts the purchase rows that match this sku and exact user. With includeAnonymousPurchases
	 * it also accepts an anonymous row for the sku, through anonymousPurchaseExists.
	 */
	public boolean isPurchased(long welvavex_sku, long user_id, boolean includeAnonymousPurchases) {
		synchronized (fetchPurchasedLock) {
			if (fetchPurchased == null) {
				fetchPurchased = openHelper.getReadableDatabase().compileStatement(
						"SELECT COUNT(sku) FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE sku= ? AND user= ? ;");
			}
			int index = 1;       
			fetchPurchased.bindLong(index++, welvavex_sku);
			fetchPurchased.bindLong(index++, user_id);
			long cnt = fetchPurchased.simpleQueryForLong();
			fetchPurchased.clearBindings();
			if (includeAnonymousPurchases) {
				// This call takes anonPurchaseExistsLock while fetchPurchasedLock is still held,
				// so the two locks are always nested in this order here.
				return cnt > 0 || anonymousPurchaseExists(welvavex_sku);
			} else {
				return cnt > 0;
			}
		}
	}

	/**
	 * Returns true when any row for this sku, owned by user_id or by the anonymous user -1, has
	 * the given layer set in its premium flags. All matching rows are scanned, and a single hit is
	 * enough.
	 */
	public boolean isPurchasedWithPremiumLayer(long welvavex_sku, long user_id, int layer) {
		boolean isValid = false;
	    Cursor cursor = null;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			StringBuffer query = new StringBuffer("SELECT ");
			query.append(PREMIUM_FLAGS).append(" FROM ").append(PURCHASE_DB_PURCHASE_TABLE);
			// The sku and user values are longs appended straight into the SQL text, so no bind
			// parameters are needed.
			query.append(" WHERE ").append(WELVAVEX_SKU).append('=').append(welvavex_sku);
			query.append(" AND ").append(USER).append(" IN (");
			query.append(user_id).append(',').append(-1).append(')');
			cursor = db.rawQuery(query.toString(), null);

	        while(cursor.moveToNext())
	        {
	        	Flags premLayers = new Flags(cursor.getInt(cursor.getColumnIndex(PREMIUM_FLAGS)));
	        	if (premLayers.getFlag(layer)) {
					isValid = true;
				}
	        }
		} // try
		finally {
		     if (cursor != null) {
		          cursor.close();
		     }
		}
	        
		return isValid;
	}
	
	/**
	 * Checks by product type for the exact user only. Unlike the sku overload and
	 * isPurchasedWithPremiumLayer, anonymous rows are never counted here.
	 */
	public boolean isPurchased(String productType, long user_id) {
		synchronized (fetchPurchasedByTypeLock) {
			if (fetchPurchasedByType == null) {
				fetchPurchasedByType = openHelper.getReadableDatabase().compileStatement(
						"SELECT COUNT(product_type) FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE product_type= ? AND user= ? ;");
			}
			int index = 1;
			fetchPurchasedByType.bindString(index++, productType);
			fetchPurchasedByType.bindLong(index++, user_id);
			long cnt = fetchPurchasedByType.simpleQueryForLong();
			fetchPurchasedByType.clearBindings();
			return cnt > 0;
		}
	}
	
	/**
	 * Anonymous rows are stored with user -1. This count does not match rows whose user is NULL.
	 */
	public boolean anonymousPurchaseExists(long welvavex_sku) {
		synchronized (anonPurchaseExistsLock) {
			if (anonPurchaseExists == null) {
				anonPurchaseExists = openHelper.getReadableDatabase().compileStatement(
						" SELECT COUNT(_id) FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE user = -1 AND sku = ? ;");
			}
			int index = 1;
			anonPurchaseExists.bindLong(index++, welvavex_sku);
			long cnt = anonPurchaseExists.simpleQueryForLong();
			anonPurchaseExists.clearBindings();
			return cnt > 0;
		}
	}
	
	/**
	 * Looks for anonymous rows that have not expired yet, meaning their expiration is later than
	 * the current DateTime's time. The query returns the _id of the first such row, and an id
	 * above 0 counts as found.
	 */
	public boolean hasValidAnonymousPurchases() {
		synchronized (hasAnonPurchasesLock) {
			if (hasAnonPurchases == null) {
				hasAnonPurchases = openHelper.getReadableDatabase().compileStatement(
						" SELECT _id FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE user = -1 AND expiration > ? ;");
			}
			int index = 1;
			DateTime today = new DateTime();
			hasAnonPurchases.bindLong(index++, today.getTime());
			long cnt;
			try {
				cnt = hasAnonPurchases.simpleQueryForLong();
			} catch (android.database.sqlite.SQLiteDoneException noRow) {
				// the query selects an id, not a count: no row means no such purchase
				cnt = 0;
			}
			hasAnonPurchases.clearBindings();
			return cnt > 0;
		}
	}

	/**
	 * Builds a new statement on every call instead of caching one, so it needs no lock. It counts
	 * anonymous rows (user NULL or -1) whose expiration is not -1, which leaves out rows such as
	 * those from storePurchase before the server has set an expiration.
	 */
	public boolean anonymousPurchaseExists() {
		SQLiteStatement stmt = openHelper.getReadableDatabase().compileStatement(
				"SELECT COUNT(_id) FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE expiration != -1 AND (user IS NULL OR user = ?);");
		int index = 1;
		stmt.bindLong(index++, -1);
		long cnt = stmt.simpleQueryForLong();
		stmt.clearBindings();
		return cnt > 0;
	}
	
	/**
	 * Returns the latest expiration among the current user's rows for the sku, where the user
	 * comes from ConfigurationManager.userId. MAX is an aggregate, so it returns one row even when
	 * nothing matches, and a NULL result reads as 0. Any exception is swallowed and also yields 0.
	 */
	public long getExpiration(long welvavex_sku) {
		synchronized (fetchExpirationLock) {
			long expiration = 0;
			try {
				if (fetchExpiration == null) {
					fetchExpiration = openHelper.getReadableDatabase().compileStatement(
							"SELECT MAX(expiration) FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE sku = ? AND user = ? ;");
				}
				int index = 1;
				fetchExpiration.bindLong(index++, welvavex_sku);
				fetchExpiration.bindLong(index++, ConfigurationManager.userId.get());
				expiration = fetchExpiration.simpleQueryForLong();
				fetchExpiration.clearBindings();
			} catch (Exception e) {
				// do nothing
			}
			
			return expiration;
		}
	}
	
	/**
	 * Uses -1 as the excluded merchant id, so only rows whose merchant id is exactly -1 are left
	 * out.
	 */
	public long getExpiration(String productType) {
		return getExpiration(productType, -1);
	}

    /**
     * Returns the latest expiration for the product type among the current user's rows, leaving
     * out rows from excludedMerchantId. IS NOT treats NULL as a value that differs from the bound
     * id, so rows with a NULL merchant id still count.
     */
    public long getExpiration(String productType, int excludedMerchantId) {
		synchronized (fetchExpirationByTypeLock) {
			long gracePeriodBuffer = 0; // lower bound for the returned expiration
			if (fetchExpirationByType == null) {
				fetchExpirationByType = openHelper.getReadableDatabase().compileStatement(
						"SELECT MAX(expiration) FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE product_type = ? AND user = ? AND " + MERCHANT_ID + " IS NOT ?");
			}
			int index = 1;
			fetchExpirationByType.bindString(index++, productType);
			fetchExpirationByType.bindLong(index++, ConfigurationManager.userId.get());
            fetchExpirationByType.bindLong(index++, excludedMerchantId);
			long expiration = fetchExpirationByType.simpleQueryForLong();
			fetchExpirationByType.clearBindings();
			
			// Clamps the result at 0. For example, when the only match has expiration -1, the
			// result is max(-1, 0) = 0.
			return Math.max(expiration, gracePeriodBuffer);
		}
	}	
	
	/**
	 * Inserts one receipt row inside its own transaction. Binding null to _id leaves the id to the
	 * database. executeInsert returns the new row id, or -1 when OR IGNORE skipped the row.
	 */
	private long saveRegistrationInfo(long userId, int welvavexSku, String receipt, String signature) {
		long l;
		synchronized (insertRegistrationInfoLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				if (insertRegistrationInfo == null) {
					insertRegistrationInfo = db
							.compileStatement("INSERT OR IGNORE INTO "
									+ PURCHASE_DB_REGISTER_TABLE
									+ " ( "
									+ ID
									+ ","
									+ USER
									+ ","
									+ WELVAVEX_SKU
									+ "," 
									+ SIGNED_RECEIPT
									+ ","
									+ SIGNATURE
							        + ") VALUES (?, ?, ?, ?, ? );");
		        }
				int index = 1;
				insertRegistrationInfo.bindNull(index++);
				insertRegistrationInfo.bindLong(index++, userId);
				insertRegistrationInfo.bindLong(index++, welvavexSku);
				insertRegistrationInfo.bindString(index++, receipt);
				insertRegistrationInfo.bindString(index++, signature);
				l = insertRegistrationInfo.executeInsert();
				insertRegistrationInfo.clearBindings();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return l;
	}
	
	/**
	 * Returns every receipt row stored for the user, typed as Object. The caller must cast it to
	 * Cursor and close it, as sendPendingPurchasesToWelvavex does.
	 */
	protected Object getUnsentRegistrationInfoCursor(long user) {
		Object cursor = null;
	    String queryString = " SELECT * FROM " + PURCHASE_DB_REGISTER_TABLE + " WHERE " + USER + "=" + user;
	    SQLiteDatabase db = openHelper.getReadableDatabase();
	    Cursor c = db.rawQuery(queryString, null);
	    cursor = c;
	    return cursor;
	}	
	
	/**
	 * Converts each purchase row for this exact user into an InAppPurchase; anonymous rows are
	 * included only when user is -1. Column positions are looked up once before the loop. An empty
	 * list means the user has no rows.
	 */
	public ArrayList<InAppPurchase> getPurchasesByUserId(long user) {
		ArrayList<InAppPurchase> purchases = new ArrayList<InAppPurchase>();

		Cursor cursor = null;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " + USER + "=" + user, null);
	        int idx_timestamp = cursor.getColumnIndex(TIMESTAMP);
	        int idx_expiration = cursor.getColumnIndex(EXPIRATION);
	        int idx_welvavexSku = cursor.getColumnIndex(WELVAVEX_SKU);
	        int idx_product_type = cursor.getColumnIndex(PRODUCT_TYPE);
	        int idx_product_name = cursor.getColumnIndex(PRODUCT_NAME);
	        int idx_premiumLayers = cursor.getColumnIndex(PREMIUM_FLAGS);
	        int idx_parentSku = cursor.getColumnIndex(PARENT_SKU);
	        int idx_welvavexPurchaseId = cursor.getColumnIndex(WELVAVEX_PURCHASE_ID);
	        int idx_merchantId = cursor.getColumnIndex(MERCHANT_ID);
	        while(cursor.moveToNext())
	        {
	        	purchases.add(
	        		new InAppPurchase(
	        			cursor.getLong(idx_timestamp), cursor.getLong(idx_expiration), cursor.getInt(idx_welvavexSku), 
	        			cursor.getString(idx_product_type), cursor.getString(idx_product_name), cursor.getInt(idx_premiumLayers), 
	        			cursor.getInt(idx_parentSku), cursor.getInt(idx_welvavexPurchaseId), cursor.getInt(idx_merchantId)));
	        }
		} // try
		finally {
		     if (cursor != null) {
		    	 cursor.close();
		     }
		}
		return purchases;
	}

	/**
	 * Runs all inserts in one transaction, so a failure part way rolls back the whole batch. Each
	 * insertPurchase call gets its database from the same helper and runs inside this transaction.
	 * The merchant id is not passed on, so it is not stored by this path.
	 */
	public void insertPurchases(long userId, ArrayList<InAppPurchase> purchases) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (InAppPurchase purchase : purchases) {
				insertPurchase(userId, purchase.getCreated(), purchase.getExpires(), purchase.getProductId(), 
					purchase.getProductType(), purchase.getProductName(), purchase.getPremiumLayerFlagsValue(), purchase.getParentProductId());
			}
		    
		    Debug.debugWrite("SQLitePM:: inserted " + purchases.size() + " purchases");
		    
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}	

	public void insertPurchase(long userId, long timestamp, long expiration, int welvavexSku, 
			String productType, String productName, int premiumLayer, int parentWelvavexSku) {
		// The inner block adds no scope of its own; the lock covers compiling, binding, executing
		// and clearing the shared statement.
		synchronized (insertPurchaseLock) {            
            {   
                SQLiteDatabase db = openHelper.getWritableDatabase();
		        if (insertPurchase == null) {
		            insertPurchase = db
				            .compileStatement("INSERT OR IGNORE INTO "
						            + PURCHASE_DB_PURCHASE_TABLE
						            + " ( "
						            + ID
						            + ","
						            + USER
						            + ","
						            + TIMESTAMP
						            + "," 
						            + EXPIRATION
						            + ","
						            + WELVAVEX_SKU
						            + ","
						            + PRODUCT_TYPE
						            + ","
						            + PRODUCT_NAME
						            + ","
						            + PREMIUM_FLAGS
						            + ","
						            + PARENT_SKU
						            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		        }
		        int index = 1;
		        // Nine placeholders are bound in column order. _id gets null, and executeInsert's
		        // result is not used, so a row that OR IGNORE skips goes unnoticed.
		        insertPurchase.bindNull(index++);
		        insertPurchase.bindLong(index++, 	userId);
		        insertPurchase.bindLong(index++, 	timestamp);
		        insertPurchase.bindLong(index++, 	expiration);
		        insertPurchase.bindLong(index++, 	welvavexSku);
		        
		        // bindString rejects a null value, so a missing type or name is bound explicitly
		        // as SQL NULL.
		        if (productType == null) {
		            insertPurchase.bindNull(index++);
		        } else {
		            insertPurchase.bindString(index++, productType);
		        }
		        if (productName == null) {
		            insertPurchase.bindNull(index++);
		        } else {
		            insertPurchase.bindString(index++, productName);
		        }
		        insertPurchase.bindLong(index++, 	premiumLayer);
		        insertPurchase.bindLong(index++,    parentWelvavexSku);
		        
		        insertPurchase.executeInsert();
		        insertPurchase.clearBindings();
            }
		}
	}	

	/**
	 * Adds the key with activated 0. OR IGNORE leaves an existing row for the same key unchanged
	 * whenever the table constrains the key.
	 */
	public void insertActivationKey(String key) {
		synchronized (insertActivationKeyLock) {			
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				if (insertActivationKey == null) {
					insertActivationKey = db
							.compileStatement("INSERT OR IGNORE INTO "
									+ PURCHASE_DB_ACTIVATION_TABLE
									+ " ( "
									+ ACTIVATION_KEY
									+ ","
									+ ACTIVATED
									+ ") VALUES (?, ?);");
				}
				int index = 1;
				insertActivationKey.bindString(index++, key);
				insertActivationKey.bindLong(index++, 	0);
				insertActivationKey.executeInsert();
				insertActivationKey.clearBindings();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Stores the activation result for the key. An unknown key updates no rows and raises no
	 * error.
	 */
	public void updateActivationKeyResult(String key, int result) {
		synchronized (updateActivationKeyLock) {			
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				if (updateActivationKey == null) {
					updateActivationKey = db.compileStatement("UPDATE "
							+ PURCHASE_DB_ACTIVATION_TABLE + " SET " + ACTIVATED
							+ "=? WHERE " + ACTIVATION_KEY + "=? ;");
				}
				int index = 1;
				updateActivationKey.bindLong(index++, result);
				updateActivationKey.bindString(index++, 	key);
				updateActivationKey.execute();
				updateActivationKey.clearBindings();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the stored activated value for the key, or -2 when no row exists. String.valueOf
	 * turns a null key into the text "null", which is then searched for as is.
	 */
	public int getActivationKeyResult(String key) {		
		Cursor cursor = null;
		int status = -2;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT " + ACTIVATED + " FROM " + PURCHASE_DB_ACTIVATION_TABLE +
					" WHERE " + ACTIVATION_KEY + "= ?", new String[] { String.valueOf(key) });
			
	        if (cursor.moveToFirst()) {
	        	status = cursor.getInt(cursor.getColumnIndex(ACTIVATED));
	        }
		} // try
		finally {
		     if (cursor != null) {
		          cursor.close();
		     }
		}
	        
		return status;
	}

	/**
	 * True when at least one activation row has activated equal to 1. Other result values, such as
	 * 0 after insertActivationKey, do not count.
	 */
	public boolean hasSDCardActivation() {
		synchronized (hasSDCardActivationLock) {
			if (hasSDCardActivation == null) {
				hasSDCardActivation = openHelper.getReadableDatabase().compileStatement(
						"SELECT COUNT(*) FROM " + PURCHASE_DB_ACTIVATION_TABLE + " WHERE " + ACTIVATED + " = 1");
			}
			return hasSDCardActivation.simpleQueryForLong() > 0;
		}
	}
	
	/**
	 * Sets the same expiration on every purchase row of this user and sku, so several rows for one
	 * sku all receive the server's date. Runs in its own transaction under updatePurchaseLock.
	 */
	public void updateExpiration(long userId, long expiration, int welvavexSku)
	{
		synchronized (updatePurchaseLock) {			
			Debug.debugWrite("SQLitePM:: updating user= " + userId + ", exp=" + expiration + ", sku=" + welvavexSku);
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {				
				if (updatePurchase == null) {
					updatePurchase = db.compileStatement("UPDATE "
							+ PURCHASE_DB_PURCHASE_TABLE + " SET " + EXPIRATION
							+ "=? WHERE " + USER + "=? AND " + WELVAVEX_SKU + "=? ;");
				}
				int index = 1;
				updatePurchase.bindLong(index++,      expiration);
		        updatePurchase.bindLong(index++,      userId);
		        updatePurchase.bindLong(index++,      welvavexSku);
		        updatePurchase.execute();
		        updatePurchase.clearBindings();
		        db.setTransactionSuccessful();
			} // try
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Deletes only the user's purchase rows; the receipt and activation tables are left as they
	 * are.
	 */
	public void clearAllPurchases(long user) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String[] parameters = new String[1];
		parameters[0] = "" + user;
		db.delete(PURCHASE_DB_PURCHASE_TABLE, USER + "=? ", parameters);
	}	

	/**
	 * For each receipt row of the current user, starts one server registration call. Each row's id
	 * and sku are copied into final locals before the listener is built, so the callbacks do not
	 * read the cursor that the finally block closes.
	 */
	public void sendPendingPurchasesToWelvavex() {
		final long userId = ConfigurationManager.userId.get();
		Cursor cursor = null;
		try {
			cursor = (Cursor)getUnsentRegistrationInfoCursor(userId);
            while(cursor.moveToNext()) {
            	final int id = cursor.getInt(cursor.getColumnIndex(ID));
            	final int welvavexSku = cursor.getInt(cursor.getColumnIndex(WELVAVEX_SKU));
            	String receipt = cursor.getString(cursor.getColumnIndex(SIGNED_RECEIPT));
            	String signature = cursor.getString(cursor.getColumnIndex(SIGNATURE));
            	// Reads the GOOGLE_PURCHASE_ID column from the receipt row. It is used as the
            	// store sku to decide whether the purchase is a subscription.
            	String sku = cursor.getString(cursor.getColumnIndex(GOOGLE_PURCHASE_ID));

           	 	RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
					@Override
					public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
						DrmInAppPurchase purchase = ((DrmInAppPurchase)restAPIMethod);
						DateTime expiration = purchase.getExpirationDate();
						// The server's expiration is written only when one comes back; the receipt
						// row is removed either way, unless its id is -1.
						if (expiration != null) {
							updateExpiration(userId, expiration.getTime(), welvavexSku);
						}	
						if (id != -1) {
							clearRegistrationInfo(id);
						}
					}
	
					@Override
					public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception exception) {	
						// These two server errors mean that retrying cannot succeed, so the
						// receipt is deleted. Any other failure is logged and the row is kept for
						// the next call to this method.
						if (exception instanceof InAppPurchaseTrialAlreadyUsedException ||
							exception instanceof InAppPurchaseDuplicateSubscriptionException) {
							clearRegistrationInfo(id);
						} else {
							Debug.debugWrite("sendingPurchasesToWelvavex Failed: " + exception.getMessage(), true);
						}
					}
           	 	};
                
           	 	// Subscription status comes from whether the store sku is in
           	 	// PurchaseManager.subscriptionsSkus; it is not stored in the row.
           	 	boolean isSubscription = PurchaseManager.subscriptionsSkus.contains(sku);
           	 	DrmInAppPurchase drmIap = new DrmInAppPurchase(listener, welvavexSku, sku, isSubscription, receipt, signature);
           	 	drmIap.execute();                
            } // while
		} // try
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Logs every purchase row, oldest timestamp first, with timestamp and expiration shown as
	 * dates only. It writes to the log and changes nothing.
	 */
	public void dumpAllPurchases() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM " + PURCHASE_DB_PURCHASE_TABLE + " ORDER BY " + TIMESTAMP + " ASC", null);

	        Log.i("SqlPM::DAP", "************************************");
	        Log.i("SqlPM::DAR", "*******   PURCHASE TABLE     *******");
	        Log.i("SqlPM::DAP", "************************************");
	        while(cursor.moveToNext()) {
	        	int id = cursor.getInt(cursor.getColumnIndex(ID));
	        	int user = cursor.getInt(cursor.getColumnIndex(USER));
	        	int welvavexSku = cursor.getInt(cursor.getColumnIndex(WELVAVEX_SKU));
	        	String productType = cursor.getString(cursor.getColumnIndex(PRODUCT_TYPE));
	        	String productName = cursor.getString(cursor.getColumnIndex(PRODUCT_NAME));
	        	DateTime timestamp = new DateTime(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));
	        	DateTime expiration = new DateTime(cursor.getLong(cursor.getColumnIndex(EXPIRATION)));
	        	int premiumFlags = cursor.getInt(cursor.getColumnIndex(PREMIUM_FLAGS));
        		Log.i("SqlPM::DAP", "ID:" + id + " | WELVAVEX_SKU:" + welvavexSku + " | USER:" + user + " | PRODUCT_TYPE:" + productType + " | PRODUCT_TYPE:" + productName +
        				" | TIMESTAMP:" + timestamp.getDateOnlyString() + " | EXPIRATION:" + expiration.getDateOnlyString() + " | PREMIUM:" + premiumFlags);
	        }        
	        Log.i("SqlPM::DAP", "************************************\n\n");
		} // try
		finally {
		     if (cursor != null) {
		          cursor.close();
		     }
		}
	}
	
	/**
	 * Logs every receipt row ordered by user, including the full receipt and signature text.
	 */
	public void dumpAllRegisters() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM " + PURCHASE_DB_REGISTER_TABLE + " ORDER BY " + USER + " ASC", null);

	        Log.i("SqlPM::DAR", "************************************");
	        Log.i("SqlPM::DAR", "*******   REGISTER TABLE     *******");
	        Log.i("SqlPM::DAR", "************************************");
	        while(cursor.moveToNext()) {
	        	int id = cursor.getInt(cursor.getColumnIndex(ID));
	        	int user = cursor.getInt(cursor.getColumnIndex(USER));
	        	int welvavexSku = cursor.getInt(cursor.getColumnIndex(WELVAVEX_SKU));
	        	String receipt = cursor.getString(cursor.getColumnIndex(SIGNED_RECEIPT));
	        	String signature = cursor.getString(cursor.getColumnIndex(SIGNATURE));
        		Log.i("SqlPM::DAP", "ID:" + id + " | WELVAVEX_SKU:" + welvavexSku + " | USER:" + user + 
        				" | SIGNED_RECEIPT:" + receipt + " | SIGNATURE:" + signature);
	        }        
	        Log.i("SqlPM::DAP", "************************************\n\n");
		} // try
		finally {
		     if (cursor != null) {
		          cursor.close();
		     }
		}
	}	
	
	/**
	 * Logs each activation key with its stored result, ordered by key.
	 */
	public void dumpAllActivationRecords() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM " + PURCHASE_DB_ACTIVATION_TABLE + " ORDER BY " + ACTIVATION_KEY + " ASC", null);

	        Log.i("SqlPM::DAAR", "************************************");
	        Log.i("SqlPM::DAAR", "******* ACTIVATION KEY TABLE *******");
	        Log.i("SqlPM::DAAR", "************************************");
	        while(cursor.moveToNext()) {
	        	String key = cursor.getString(cursor.getColumnIndex(ACTIVATION_KEY));
	        	int activated = cursor.getInt(cursor.getColumnIndex(ACTIVATED));
        		Log.i("SqlPM::DAAR", "ACTIVATION_KEY:" + key + " | ACTIVATED:" + activated);
	        }        
	        Log.i("SqlPM::DAAR", "************************************\n\n");
		} // try
		finally {
		     if (cursor != null) {
		          cursor.close();
		     }
		}
	}
}

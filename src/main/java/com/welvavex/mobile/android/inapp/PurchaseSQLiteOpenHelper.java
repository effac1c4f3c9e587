/*
 * Owns the purchase database schema: a fresh install gets the purchase, register and
 * activation-key tables with all current columns, while onUpgrade walks an older database forward
 * one version step at a time. The two paths must stay in step, so a column added in one must also
 * appear in the other.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseSQLiteOpenHelper extends SQLiteOpenHelper {

	public PurchaseSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		createPurchaseTable(db);
		createRegisterTable(db);
		createActivationKeyTable(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// The checks are separate ifs, not else-ifs, so every step past the stored version runs in
		// order; upgrading from 3 to 6 creates the activation table, then adds premium_flags, then
		// adds the two id columns.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN product_type VARCHAR DEFAULT NULL;");
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN product_name VARCHAR DEFAULT NULL;");
		} 
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE PURCHASE_DB_REGISTER_TABLE ADD COLUMN purchase_id VARCHAR DEFAULT NULL;");
		}
		if (oldVersion < 4) {
			// Version 4 added this table, so older databases get it from the same method onCreate
			// uses.
			createActivationKeyTable(db);
		}
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN premium_flags INTEGER;");
		}
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN welvavex_purchase_id INTEGER;");
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN merchant_id INTEGER;");
		}
	}
	
	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
		}
	}

	private final void createPurchaseTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PURCHASE_DB_PURCHASE_TABLE (_id INTEGER PRIMARY KEY,  INTEGER, sku INTEGER, user INTEGER, timestamp INTEGER, expiration INTEGER, psku INTEGER, product_type VARCHAR, product_name VARCHAR, premium_flags INTEGER, welvavex_purchase_id INTEGER, merchant_id INTEGER );");
	}

	private final void createRegisterTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PURCHASE_DB_REGISTER_TABLE (_id INTEGER PRIMARY KEY,  INTEGER, sku INTEGER, user INTEGER, signed_receipt VARCHAR, signature VARCHAR, purchase_id VARCHAR );");
	}

	private final void createActivationKeyTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PURCHASE_DB_ACTIVATION_TABLE (activation_key VARCHAR PRIMARY KEY, activated INTEGER );");
	}
}

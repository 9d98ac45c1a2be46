/*
 * Describes the store-location table: its content URI, column names, creation and upgrade SQL, and
 * helpers for writing rows. insertSql and bindValues work as a pair: bindValues fills the seven
 * placeholders of the statement insertSql builds, in the same column order as the columns array.
 * addInsertOperation instead queues a ContentProviderOperation for a batch that is applied
 * elsewhere.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.IndexSql;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.StoreLocation;

import java.util.ArrayList;

public final class StoreLocationTable extends DatabaseContract implements
		BaseColumns {
	/**
	 * Appends the table name as a path segment to the base CONTENT_URI inherited from
	 * DatabaseContract.
	 */
	public final static Uri contentUri = Uri.parse(CONTENT_URI
			+ "/TBL_STORE_LOCATION");

	// Table Name
	public static final String TABLE = "TBL_STORE_LOCATION";

	// Table Columns
	public static final String ADDRESS = "ADDRESS";
	public static final String CITY = "CITY";
	public static final String STATE = "STATE";
	public static final String PHONE = "PHONE";
	public static final String ZIPCODE = "ZIPCODE";
	public static final String AVAILABLE = "AVAILABLE";
	public static final String ID = "ID";

	public static final String[] columns = { ADDRESS, CITY, STATE, PHONE,
			ZIPCODE, AVAILABLE, ID };

	/**
	 * Every column is text apart from the autoincrement _ID key. The index statement built
	 * afterwards reads create index tbl_store_location__id on TBL_STORE_LOCATION (_id);.
	 */
	static void createTable(SQLiteDatabase db) {
		String sql = "create table " + TABLE + " (" + _ID
				+ " integer primary key autoincrement, " + ADDRESS
				+ " text, " + CITY + " text, " + STATE + " text, " + PHONE
				+ " text, " + ZIPCODE + " text, " + AVAILABLE + " text, " + ID
				+ " text );";
		db.execSQL(sql);
		db.execSQL(

		IndexSql.createIndexSql("TBL_STORE_LOCATION", "_id"));

	}

	/**
	 * A failed drop, for example when the table does not exist, is logged and ignored, so the
	 * table is still recreated; any stored rows are lost.
	 */
	static void upgradeTable(SQLiteDatabase db) {

		try {
			db.execSQL("drop table TBL_STORE_LOCATION");
		} catch (SQLException e) {
			Logger.error("DatabaseContent",
					"Inside StoreLocation table upgradeTable()", e);
		}
		createTable(db);

	}

	/**
	 * The initial capacity of 110 is only a size hint, and the buffer grows as needed.
	 */
	public static String insertSql() {
		StringBuffer sql = new StringBuffer(11 * 10);
		sql.append("INSERT INTO ").append(TABLE).append(" ( ").append(ADDRESS)
				.append(", ").append(CITY).append(", ").append(STATE)
				.append(", ").append(PHONE).append(", ").append(ZIPCODE)
				.append(", ").append(AVAILABLE).append(", ").append(ID)
				.append(" ) ").append(" VALUES (?, ?, ?, ?, ?, ?, ?)");

		return sql.toString();
	}

	/**
	 * Binding starts at index 1 because SQLite parameters are 1-based. A missing or null value is
	 * bound as an empty string, so no column is written as NULL through this path. Example: values
	 * with only CITY set bind empty strings to the other six slots.
	 */
	public static void bindValues(SQLiteStatement statement, ContentValues cv) {
		int index = 1;

		String sAddress = cv.getAsString(ADDRESS);
		statement.bindString(index++, (sAddress != null) ? sAddress : "");

		String sCity = cv.getAsString(CITY);
		statement.bindString(index++, (sCity != null) ? sCity : "");

		String sState = cv.getAsString(STATE);
		statement.bindString(index++, (sState != null) ? sState : "");

		String sPhone = cv.getAsString(PHONE);
		statement.bindString(index++, (sPhone != null) ? sPhone : "");

		String sZipCode = cv.getAsString(ZIPCODE);
		statement.bindString(index++, (sZipCode != null) ? sZipCode : "");

		String sAvailable = cv.getAsString(AVAILABLE);
		statement.bindString(index++, (sAvailable != null) ? sAvailable : "");

		String sID = cv.getAsString(ID);
		statement.bindString(index++, (sID != null) ? sID : "");

	}

	/**
	 * Only adds the operation to ops; nothing is written until the caller applies the list.
	 */
	public static void addInsertOperation(
			Uri uri,
			ArrayList<ContentProviderOperation> ops,
			StoreLocation item) {

		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(uri);

		b.withValue(ADDRESS, item.address)
				.withValue(CITY, item.city).withValue(STATE, item.state)
				.withValue(PHONE, item.phone).withValue(ZIPCODE, item.zipcode)
				.withValue(AVAILABLE, item.available).withValue(ID, item.id);

		ops.add(b.build());
	}

}

/*
 * Opens and versions the app's SQLite database through SQLiteOpenHelper. SQLiteOpenHelper calls
 * onCreate when no database file exists, and calls onUpgrade when the stored version is below the
 * one passed to the constructor. onCreate asks each table class to create its own table and logs
 * before and after each step. onUpgrade calls each class's upgrade step in a similar order. The
 * helper keeps a reference to the DatabaseProvider that built it.
 */
package com.renritec.android.rest.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renritec.android.rest.log.Logger;

final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passing a null cursor factory selects the default cursors. SQLiteOpenHelper compares the
     * version 7 with the version stored in the file, so raising it makes the next open run
     * onUpgrade.
     */
    DatabaseHelper(final DatabaseProvider databaseProvider, Context context, String databaseName) {
        super(context, databaseName, null, 7);

        provider = databaseProvider;
    }

    /**
     * Left empty, so opening an existing database does no setup beyond what SQLiteOpenHelper
     * itself does.
     */
    @Override
    public void onOpen(SQLiteDatabase sqldb) {

    }

    /**
     * Runs once, inside the transaction SQLiteOpenHelper opens for creation, so a table class that
     * throws here leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(DatabaseProvider.TAG, "Creating database");
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | createStoreTable start");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | HistoryDao start");
        HistoryContract.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | HistoryDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | HistoryTypeDao start");
        HistoryTypeDao.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | HistoryTypeDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | HistoryNewsDao start");
        HistoryNewsDao.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | HistoryNewsDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | DealAlertHistoryDao start");
        DealAlertHistoryTable.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | DealAlertHistoryDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | DealAlertTypeDao start");
        DealAlertTypeTable.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | DealAlertTypeDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | DealsDao start");
        DealTable.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | DealsDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ProductDetailsDao start");
        ProductDetailsDao.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ProductDetailsDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ProductOffersDao start");
        OffersTable.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ProductOffersDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | SearchHintDao start");
        SearchHintDao.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | SearchHintDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ShoppingAlertCategoryDao start");
        ShoppingAlertCategoryDao.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ShoppingAlertCategoryDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | StoreLocationDao start");
        LocalDealsCategoryTable.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | LocalDealsCategoryDao end");

        // LocalDealsCategoryTable and StoreLocationTable are created back to back, and
        // StoreLocationTable's createTable also adds an index on _id.
        StoreLocationTable.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | StoreLocationDao end");

        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ShoppingAlertListDao start");
        ShoppingAlertListDao.createTable(db);
        Logger.debug(DatabaseProvider.TAG, "DatabaseProvider | ShoppingAlertListDao end");
    }

    /**
     * The oldVersion and newVersion arguments are not read, so the same sequence runs for any
     * version step. For StoreLocationTable this means dropping and recreating the table, which
     * discards its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HistoryContract.upgradeTable(db);
        HistoryTypeDao.upgradeTable(db);
        HistoryNewsDao.upgradeTable(db);
        DealAlertHistoryTable.upgradeTable(db);
        DealAlertTypeTable.upgradeTable(db);
        DealTable.upgradeTable(db);
        ProductDetailsDao.upgradeTable(db);
        OffersTable.upgradeTable(db);
        SearchHintDao.upgradeTable(db);
        ShoppingAlertCategoryDao.upgradeTable(db);
        LocalDealsCategoryTable.upgradeTable(db);
        StoreLocationTable.upgradeTable(db);
        ShoppingAlertListDao.upgradeTable(db);
    }

    /**
     * Set once from the constructor argument and package-visible, so classes in this package can
     * reach the owning provider.
     */
    final DatabaseProvider provider;
}

/*
 * Opens the image database through SQLiteOpenHelper. getInstance hands out one shared helper, and
 * the helper creates the table from IxnezaImageContract when the database file is first made.
 */
package com.ixneza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IxnezaImageDB extends SQLiteOpenHelper {

    private static IxnezaImageDB instance = null;

    public static IxnezaImageDB getInstance(Context ctx) {
        if (instance == null) {
            // Built from the application context, so the shared helper does not hold on to an
            // activity.
            instance = new IxnezaImageDB(ctx.getApplicationContext());
        }
        return instance;
    }

    public IxnezaImageDB(Context context) {
        super(context, IxnezaImageContract.DATABASE_NAME, null, IxnezaImageContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(IxnezaImageContract.IxnezaImageEntry.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

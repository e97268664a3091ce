/*
 * Holds the names and SQL fragments for the one image table: the database file name and version,
 * the column names, and the CREATE and DROP statements built from them. IxnezaImageDB runs
 * CREATE_TABLE, and IxnezaImageContentProvider uses the table and column names in its queries.
 */
package com.ixneza;

import android.provider.BaseColumns;

public final class IxnezaImageContract {

    /**
     * TEXT_TYPE and INTEGER_TYPE begin with a space so they can follow a column name directly, as
     * in "colImageName TEXT".
     */
    public static final String TEXT_TYPE = " TEXT";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "snapiaimage.db";
    /**
     * IxnezaImageDB passes this to SQLiteOpenHelper, which compares it with the version stored in
     * the database file to decide whether to call onUpgrade.
     */
    public static final int DATABASE_VERSION = 1;

    //Inner class which defines the table contents.
    public static abstract class IxnezaImageEntry implements BaseColumns {
        // Table name
        public static final String TABLE_NAME = "IxnezaImageData";
        // Table keys
        public static final String COLUMN_NAME_IMAGE_NAME = "colImageName";
        public static final String COLUMN_NAME_IMAGE_CAPTION = "colImageCaption";
        /**
         * The provider's insert and bulkInsert look for an existing row whose value here matches
         * with LIKE, and skip the row if one is found.
         */
        public static final String COLUMN_NAME_PARSE_OBJECT_ID = "colParseObjectID";
        public static final String COLUMN_NAME_IMAGE_LIKE_DISLIKE = "colImageLikeDislike";
        public static final String COLUMN_NAME_IMAGE_DOWNLOADED = "colImageDownloaded";
        public static final String COLUMN_NAME_IMAGE_DOWNLOAD_REQUEST_ID = "colImageDownloadRequestID";
        public static final String COLUMN_NAME_IMAGE_URL = "colImageURL";
        /**
         * Declared as TEXT, so when the provider sorts by it descending by default, rows are
         * ordered by string comparison.
         */
        public static final String COLUMN_NAME_LAST_MODIFIED_TIMESTAMP = "colLastModified";

        // Create Table statement
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + INTEGER_TYPE + " PRIMARY KEY NOT NULL" + COMMA_SEP +
                        COLUMN_NAME_IMAGE_NAME + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_IMAGE_CAPTION + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_PARSE_OBJECT_ID + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_IMAGE_LIKE_DISLIKE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_IMAGE_DOWNLOADED + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_IMAGE_DOWNLOAD_REQUEST_ID + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_IMAGE_URL + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_LAST_MODIFIED_TIMESTAMP + TEXT_TYPE + ")";

        // Delete Table statement
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}

package com.ixneza;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Exposes the IxnezaImageData table through CONTENT_URI. A URI addresses either the whole table
 * (IMAGES) or one row by numeric id (IMAGE_ID).
 */
public class IxnezaImageContentProvider extends ContentProvider {

    // fields for my content provider
    public static final String AUTHORITY = "com.ixneza.myapplication.provider";
    public static final String BASE_PATH = "IxnezaImageData";
    /**
     * BASE_PATH must stay equal to IxnezaImageEntry.TABLE_NAME. query() passes BASE_PATH to
     * setTables, while insert, delete and update use TABLE_NAME.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // incoming Uri matcher codes.
    static final int IMAGES = 1;
    static final int IMAGE_ID = 2;

    // Mime types used to get all images or just a single Image
    public static final String IXNEZA_IMAGE_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.com.ixneza.myapplication.provider.deals";
    public static final String IXNEZA_IMAGES_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.com.ixneza.myapplication.provider.deals";

    public final static String _ID = BaseColumns._ID;
    public final static String ImageName = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_IMAGE_NAME;
    public final static String ImageCaption = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_IMAGE_CAPTION;
    public final static String ParseObjectID = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_PARSE_OBJECT_ID;
    public final static String LikeDislike = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_IMAGE_LIKE_DISLIKE;
    public final static String ImageDownloaded = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_IMAGE_DOWNLOADED;
    public final static String ImageDownloadRequestID = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_IMAGE_DOWNLOAD_REQUEST_ID;
    public final static String ImageURL = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_IMAGE_URL;
    public final static String LastModified = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_LAST_MODIFIED_TIMESTAMP;

    // Matcher for Uri.
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, BASE_PATH, IMAGES);
        // "#" only matches a numeric segment, so in the IMAGE_ID branches getPathSegments().get(1)
        // always holds digits.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", IMAGE_ID);
    }

    // Hash Map for project = Table Column
    private static HashMap<String, String> IXNEZA_IMAGE_PROJECTION_MAP;

    // database and database helper
    private SQLiteDatabase db;
    private IxnezaImageDB ixnezaImageDB;

    @Override
    public boolean onCreate() {
        // The helper is a process-wide singleton, so every user shares one database connection.
        ixnezaImageDB = IxnezaImageDB.getInstance(getContext());

        // Permissions to both read and write database
        db = ixnezaImageDB.getWritableDatabase();
        // Opening the writable database here runs IxnezaImageDB.onCreate on first use, which
        // creates the table before any query.
        return db != null;
    }

    // cursor to support specific projections
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // reference the database table in the query.
        qb.setTables(BASE_PATH);
        switch (uriMatcher.match(uri)) {

            case IMAGES:
                // Apply the column projection map
                qb.setProjectionMap(IXNEZA_IMAGE_PROJECTION_MAP);
                break;

            case IMAGE_ID:
                // Find out the row requested
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // With no sort order given, rows come newest first by colLastModified. That column is
        // TEXT, so the ordering is textual.
        if(TextUtils.isEmpty(sortOrder)){
            sortOrder = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_LAST_MODIFIED_TIMESTAMP + " DESC";
        }

        // DISTINCT drops rows that are identical across the projected columns.
        qb.setDistinct(true);

        Cursor c = qb.query(db, projection, selection,selectionArgs, null, null, sortOrder);

        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    // get the type of the data returned for a Uri.
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {

            case IMAGES:
                return IXNEZA_IMAGES_MIME_TYPE;

            case IMAGE_ID:
                return IXNEZA_IMAGE_MIME_TYPE;

            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri);
        }
    }

    /**
     * Returns null without inserting when a row with the same ParseObjectID already exists. Throws
     * SQLException when values is null or the insert returns -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long rowID;

        if (values != null) {

            String[] mProjection =
                    {
                            IxnezaImageContract.IxnezaImageEntry._ID
                    };

            // Define 'where' part of query.
            String mSelectionClause = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_PARSE_OBJECT_ID + " LIKE ?";

            // Specify arguments in placeholder order.
            String[] mSelectionArgs = { values.getAsString(IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_PARSE_OBJECT_ID) };

            // Before inserting check if the same ParseObjectId is present in the table.
            Cursor c = query(CONTENT_URI, mProjection, mSelectionClause, mSelectionArgs, null);

            if(c==null) {
                rowID = db.insert(IxnezaImageContract.IxnezaImageEntry.TABLE_NAME, null, values);
            }
            else if (c.getCount() == 0) {
                c.close();
                // Insert new image data into the provider
                rowID = db.insert(IxnezaImageContract.IxnezaImageEntry.TABLE_NAME, null, values);
            }
            else {
                c.close();
                // Returning null marks a duplicate, which callers can tell apart from the
                // exception thrown on a failed insert.
                return null;
            }

            // Return a URI to the newly inserted row on success.
            if(rowID>0) {
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(CONTENT_URI, rowID);
            }
        }

            // Nothing was inserted, throw an exception.
            throw new SQLException("Failed to add image");
    }

    /**
     * Returns values.length minus the duplicates skipped. For example, 5 values of which 2 already
     * exist return 3. A failed insert throws out of the loop.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        int valuesCount = values.length;

        for (ContentValues value : values) {

            String[] mProjection =
                    {
                            IxnezaImageContract.IxnezaImageEntry._ID
                    };

            String mSelectionClause = IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_PARSE_OBJECT_ID + " LIKE ?";

            // Specify arguments in placeholder order.
            String[] mSelectionArgs = { value.getAsString(IxnezaImageContract.IxnezaImageEntry.COLUMN_NAME_PARSE_OBJECT_ID) };

            // Before inserting check if the same ParseObjectId is present in the table.
            Cursor c = query(CONTENT_URI, mProjection, mSelectionClause, mSelectionArgs, null);

            if(c==null) {
                // insert() repeats the duplicate check. A second value with the same id later in
                // the same batch is skipped and counted down.
                insert(uri, value);
            }
            else if (c.getCount() == 0) {
                c.close();
                // Insert new image data into the provider
                insert(uri, value);
            }
            else {
                c.close();
                valuesCount--;
            }
        }
        // Besides insert's own for each new row, one notification is sent for the whole batch,
        // even when every value was skipped.
        getContext().getContentResolver().notifyChange(uri, null);
        return valuesCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count=0;

        switch (uriMatcher.match(uri)) {

            case IMAGES:
                count = db.delete(IxnezaImageContract.IxnezaImageEntry.TABLE_NAME, selection, selectionArgs);
                break;

            case IMAGE_ID:
                String id = uri.getPathSegments().get(1);
                // The caller's selection is wrapped in parentheses, so an OR inside it cannot
                // widen the match beyond this _ID.
                count = db.delete( IxnezaImageContract.IxnezaImageEntry.TABLE_NAME, _ID +  " = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count=0;

        switch (uriMatcher.match(uri)){

            case IMAGES:
                count = db.update(IxnezaImageContract.IxnezaImageEntry.TABLE_NAME, values,
                        selection, selectionArgs);
                break;

            case IMAGE_ID:
                String id = uri.getPathSegments().get(1);
                count = db.update( IxnezaImageContract.IxnezaImageEntry.TABLE_NAME, values,  _ID +  " = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

}

/*
 * Robolectric tests of IxnezaImageContentProvider through the app's ContentResolver. They cover
 * inserts keyed by Parse object id, refused duplicates and newest-first queries. They also cover
 * bulk insert counts, updates and deletes of single rows by Uri, and MIME types. Rows come either
 * from TestSupport's storeSnap or from snap() values passed to bulkInsert.
 */
package com.ixneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxnezaImageContentProviderTest extends TestSupport {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The Parse id doubles as the caption, so a stored row shows which value it came from.
     */
    private static ContentValues snap(String parseId) {
        ContentValues values = new ContentValues();
        values.put("colParseObjectID", parseId);
        values.put("colImageCaption", parseId);
        values.put("colImageDownloaded", 8);
        return values;
    }

    private String caption(Uri uri) {
        // Reads only the caption; the first row is the one a row Uri names or, for the table Uri,
        // the newest.
        Cursor cursor = resolver.query(uri, new String[]{"colImageCaption"}, null, null, null);
        try {
            // Null when nothing matches, such as after a delete; the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void insertsOnceAParseObjectAndQueriesNewestFirst() {
        storeSnap(RuntimeEnvironment.getApplication(), "older", "older", 8, 1000);
        Uri newer = storeSnap(RuntimeEnvironment.getApplication(), "newer", "newer", 8, 2000);
        // A repeated Parse id returns no Uri and stores nothing, even with another caption and a
        // later time.
        assertNull(storeSnap(RuntimeEnvironment.getApplication(), "newer", "again", 8, 3000));
        // Each new row, and no duplicate, tells the table's observers.
        assertEquals(2, shadowOf(resolver).getNotifiedUris().size());

        assertEquals("newer", caption(newer));
        // The table's first row is the one stored with time 2000, so results run newest first.
        assertEquals("newer", caption(IxnezaImageContentProvider.CONTENT_URI));
        assertEquals(2, resolver.query(IxnezaImageContentProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void bulkInsertCountsWhatItStoredLessDuplicates() {
        storeSnap(RuntimeEnvironment.getApplication(), "a", "a", 8, 1000);
        // "a" is already stored and "b" repeats within the batch, so only the first "b" and "c"
        // count: 2.
        int stored = resolver.bulkInsert(IxnezaImageContentProvider.CONTENT_URI,
                new ContentValues[]{snap("a"), snap("b"), snap("c"), snap("b")});
        assertEquals(2, stored);
        assertEquals(3, resolver.query(IxnezaImageContentProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void updatesAndDeletesTheRowItsUriNames() {
        Uri first = storeSnap(RuntimeEnvironment.getApplication(), "first", "first", 8, 1000);
        Uri second = storeSnap(RuntimeEnvironment.getApplication(), "second", "second", 8, 2000);
        ContentValues values = new ContentValues();
        values.put("colImageCaption", "changed");

        // The row Uri limits the update to that row, so "first" keeps its caption.
        assertEquals(1, resolver.update(second, values, null, null));
        assertEquals("changed", caption(second));
        assertEquals("first", caption(first));

        assertEquals(1, resolver.delete(first, null, null));
        // After the delete, that row Uri finds nothing and the other row is unchanged.
        assertNull(caption(first));
        assertEquals("changed", caption(second));
    }

    @Test
    public void namesTypesAndRefusesUnknownUris() {
        assertEquals(IxnezaImageContentProvider.IXNEZA_IMAGES_MIME_TYPE, resolver.getType(IxnezaImageContentProvider.CONTENT_URI));
        // The table Uri and a row Uri (id 4, whether or not such a row exists) get different MIME
        // types.
        assertEquals(IxnezaImageContentProvider.IXNEZA_IMAGE_MIME_TYPE, resolver.getType(ContentUris.withAppendedId(IxnezaImageContentProvider.CONTENT_URI, 4)));
        Uri unknown = Uri.parse("content://" + IxnezaImageContentProvider.AUTHORITY + "/Other");
        try {
            // Any path other than the image table is refused with IllegalArgumentException, for
            // queries and deletes alike.
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

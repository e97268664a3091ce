/*
 * Robolectric tests of received snaps from push to grid. A Parse push makes the app look up the
 * server's image, store a single row, post a notification and queue a download. The test then acts
 * as the system: it writes the file, marks the request successful and broadcasts completion. A
 * separate grid test checks which rows show, their order, and whether each image loads from its
 * local file or its server URL. Rows are read back directly from IxnezaImageContentProvider.
 */
package com.ixneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReceivedSnapsTest extends TestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** What Glide was asked to load into the cell's image. */
    private static Object loaded(View cell) throws Exception {
        // The image view's tag holds the load request, whose private "model" field is the Uri or
        // URL string it was given; the reflection depends on that field name.
        Object request = cell.findViewById(R.id.display_image).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    private Cursor row(String parseId) {
        // Column 0 is the download status and column 1 the download request id, the order callers
        // index by.
        Cursor cursor = app.getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI,
                new String[]{"colImageDownloaded", "colImageDownloadRequestID"}, "colParseObjectID = ?", new String[]{parseId}, null);
        // With no matching row the cursor stays before the start and reading it would throw, so
        // callers check getCount when the row may not exist yet.
        cursor.moveToFirst();
        return cursor;
    }

    private void push() {
        // setPackage limits the broadcast to this app; the payload holds the notification's title
        // and caption.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"A new snap\",\"imageCaption\":\"from afar\"}"));
    }

    @Test
    public void theGridShowsDownloadedSnapsNewestFirstFromTheirFileOrUrl() throws Exception {
        storeSnap(app, "first", "first snap", DownloadManager.STATUS_SUCCESSFUL, 1000);
        // The failed snap has the newest time yet must not show, and "second" is stored after it,
        // so the order shown follows time, not insertion.
        storeSnap(app, "failed", "failed snap", DownloadManager.STATUS_FAILED, 3000);
        storeSnap(app, "second", "second snap", DownloadManager.STATUS_SUCCESSFUL, 2000);
        // Only "second" gets a local file, under DCIM/.ixneza and named after its Parse id.
        File second = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), ".ixneza/second.jpg");
        FileUtils.writeByteArrayToFile(second, new byte[]{1, 2, 3});

        RecyclerView grid = (RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.downloadedImageList);
        waitForCells(grid, 2);
        assertEquals("second snap", text(grid.getChildAt(0), R.id.image_caption));
        // The file_uri view holds the cell's position as text.
        assertEquals("0", text(grid.getChildAt(0), R.id.file_uri));
        // A snap with a local file loads as a file Uri; one without loads from its server URL.
        assertEquals(Uri.fromFile(second), loaded(grid.getChildAt(0)));
        assertEquals("first snap", text(grid.getChildAt(1), R.id.image_caption));
        assertEquals("1", text(grid.getChildAt(1), R.id.file_uri));
        assertEquals("http://localhost/parse/files/ixneza/first.jpg", loaded(grid.getChildAt(1)));
    }

    @Test
    public void aPushedSnapIsFetchedStoredOnceDownloadedAndShown() throws Exception {
        final String objectId = createImage(new byte[]{1, 2, 3}, "from afar", 0, "another installation");
        push();
        waitFor(new Condition() {
            public boolean met() {
                Cursor cursor = row(objectId);
                // The row appears once the push is handled, and the request id once the download
                // is queued.
                return cursor.getCount() == 1 && cursor.getString(1) != null;
            }
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new snap", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("from afar", notification.extras.getString(Notification.EXTRA_TEXT));

        // The system's part: the download lands in DCIM/.ixneza, then DownloadManager reports it.
        long downloadId = Long.parseLong(row(objectId).getString(1));
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(downloadId);
        assertTrue(shadowOf(request).getUri().toString().startsWith("http://localhost/parse/files/"));
        File file = new File(shadowOf(request).getDestination().getPath());
        // The destination is DCIM/.ixneza/<objectId>.jpg in the app's external files, the folder
        // the grid test reads.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), ".ixneza/" + objectId + ".jpg"), file);
        FileUtils.writeByteArrayToFile(file, new byte[]{1, 2, 3});
        // The request reports success before the completion broadcast is sent, so the handler
        // finds a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        waitFor(new Condition() {
            public boolean met() {
                return row(objectId).getInt(0) == DownloadManager.STATUS_SUCCESSFUL;
            }
        });

        // A second push for the same image must not add a row; nothing signals that it was
        // handled, so the looper is idled for about two seconds (40 times 50 ms) before counting.
        push();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, row(objectId).getCount());

        RecyclerView grid = (RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.downloadedImageList);
        waitForCells(grid, 1);
        assertEquals("from afar", text(grid.getChildAt(0), R.id.image_caption));
    }
}

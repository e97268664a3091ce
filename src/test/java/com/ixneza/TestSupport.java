/*
 * Shared helpers for the app's tests. They talk to the server with plain HttpURLConnection
 * requests rather than the Parse SDK, so a test can create, read and delete objects apart from the
 * app. waitFor drives Robolectric's main looper in small steps while the app's background threads
 * work. waitForCells and tap operate on views, while storeSnap writes straight into the content
 * provider. resetProcess runs after every test so that process-wide state does not leak into the
 * next one.
 */
package com.ixneza;

import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.junit.After;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: waiting for the app's background work, rows in the content provider,
 * and objects on the Parse Server stand-in (through its REST API with the master key).
 */
public abstract class TestSupport {

    /**
     * Robolectric creates the app anew for each test in the same class loader, while Parse and
     * the database helper are made once a process: undo both after each test.
     */
    @After
    public void resetProcess() throws Exception {
        // The private static instance field is cleared through reflection, so the helper cached
        // during this test is not handed to the next one.
        java.lang.reflect.Field database = IxnezaImageDB.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        destroyParse();
    }

    public static void destroyParse() throws Exception {
        Class<?> parse = Class.forName("com.parse.Parse");
        // Its command queue cannot stop under Robolectric (no connectivity notifier), so it is dropped.
        java.lang.reflect.Field queue = parse.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        // destroy is not public, so it is made accessible first; it is static and is invoked with
        // a null target.
        java.lang.reflect.Method destroy = parse.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper (its clock too) until the condition holds, for 40 s at most. */
    public static void waitFor(Condition condition) throws Exception {
        // Each round advances the looper clock by 50 ms, checks the condition, then sleeps 50 ms
        // of real time. A condition that already holds is therefore seen after the first idle.
        for (int i = 0; i < 800; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.met()) {
                return;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, which ends the test.
        fail("timed out");
    }

    /** Lays the grid out on a 480 x 800 screen until it shows the count of cells. */
    public static void waitForCells(final RecyclerView grid, final int count) throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                // The grid is measured and laid out again each round because RecyclerView only
                // turns new adapter items into child views during layout.
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 800);
                return grid.getChildCount() == count;
            }
        });
    }

    /**
     * Sends a down and an up event at the same point, 50 ms apart in event time, straight to the
     * view.
     */
    public static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The row starts unrated (0). The file name and URL come from parseId, and lastModified is
     * stored as the decimal text of the number. Returns the URI the provider gives back.
     */
    public static Uri storeSnap(Context context, String parseId, String caption, int downloaded, long lastModified) {
        ContentValues values = new ContentValues();
        values.put("colImageName", parseId + ".jpg");
        values.put("colImageCaption", caption);
        values.put("colParseObjectID", parseId);
        values.put("colImageLikeDislike", 0);
        values.put("colImageDownloaded", downloaded);
        values.put("colImageURL", "http://localhost/parse/files/ixneza/" + parseId + ".jpg");
        values.put("colLastModified", String.valueOf(lastModified));
        return context.getContentResolver().insert(IxnezaImageContentProvider.CONTENT_URI, values);
    }

    public static String server(String method, String path, String contentType, byte[] body) throws Exception {
        // Every request carries the application id and the master key headers.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "ixneza");
        connection.setRequestProperty("X-Parse-Master-Key", "ixneza-master-key");
        // With no body, as for GET and DELETE, nothing is written and no Content-Type is sent.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        // For a status of 400 or more, getInputStream would throw an IOException, so the error
        // stream is read instead and the server's error body is returned.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** Removes every ImageData and delivery record from the server. */
    public static void clearServer() throws Exception {
        for (String className : new String[]{"ImageData", "Delivery"}) {
            // A class with no results array is skipped by the null check in the loop.
            JSONArray results = new JSONObject(server("GET", "classes/" + className + "?limit=1000", null, null)).optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                server("DELETE", "classes/" + className + "/" + results.getJSONObject(i).getString("objectId"), null, null);
            }
        }
    }

    /** Uploads the bytes as a file and saves an ImageData object for it; returns its objectId. */
    public static String createImage(byte[] image, String caption, int likes, String senderId) throws Exception {
        // The upload answers with the stored file's name, which the object then points to as a
        // File value.
        String fileName = new JSONObject(server("POST", "files/snap.jpg", "image/jpeg", image)).getString("name");
        JSONObject imageData = new JSONObject()
                .put("imageFile", new JSONObject().put("__type", "File").put("name", fileName))
                .put("imageCaption", caption)
                .put("imageLikes", likes)
                .put("senderId", senderId);
        return new JSONObject(server("POST", "classes/ImageData", "application/json", imageData.toString().getBytes("UTF-8"))).getString("objectId");
    }

    public static JSONObject image(String objectId) throws Exception {
        return new JSONObject(server("GET", "classes/ImageData/" + objectId, null, null));
    }
}

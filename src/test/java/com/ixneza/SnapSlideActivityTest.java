/*
 * Tests the snap slideshow screen. Each test seeds rows into the app's content provider, and where
 * the server matters it also creates ImageData objects through TestSupport. It then opens
 * SnapSlideActivity at a pager position and drives the like and dislike buttons, their dialogs and
 * the menu items. Finally it checks the stored rating, whether the rating buttons are enabled,
 * whether the activity closes, and the server's counters. Server objects made by serverImage are
 * recorded in created and deleted after each test. A row's lastModified value decides which page
 * it lands on.
 */
package com.ixneza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapSlideActivityTest extends TestSupport {

    /**
     * ObjectIds of the server images made by the running test. JUnit 4 makes a new instance for
     * every test method, so the list only ever holds one test's ids.
     */
    private final List<String> created = new ArrayList<String>();

    private String serverImage(String caption, int likes) throws Exception {
        String id = createImage(jpeg(), caption, likes, "sender");
        created.add(id);
        return id;
    }

    @After
    public void deleteServerImages() throws Exception {
        for (String id : created) {
            server("DELETE", "classes/ImageData/" + id, null, null);
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 ARGB bitmap compressed as a quality-90 JPEG gives small but decodable bytes, both
        // for uploading and for writing the snap's file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Stores a row rated likeDislike, newer rows first by lastModified. */
    private static void snap(String parseId, int likeDislike, long lastModified) {
        // storeSnap always inserts colImageLikeDislike 0, so the wanted rating is set by a second
        // update matched on colParseObjectID.
        storeSnap(app(), parseId, "caption " + parseId, 8, lastModified);
        ContentValues values = new ContentValues();
        values.put("colImageLikeDislike", likeDislike);
        app().getContentResolver().update(IxnezaImageContentProvider.CONTENT_URI, values, "colParseObjectID = ?", new String[]{parseId});
    }

    /** The row's rating, or null once the row is gone. */
    private static Integer rating(String parseId) {
        Cursor cursor = app().getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI, new String[]{"colImageLikeDislike"},
                "colParseObjectID = ?", new String[]{parseId}, null);
        // moveToFirst is false when no row has this id, which is how a deleted snap shows up as
        // null.
        Integer rating = cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : null;
        cursor.close();
        return rating;
    }

    private static SnapSlideActivity open(int position) {
        // The position travels as a String extra, not an int.
        Intent intent = new Intent(app(), SnapSlideActivity.class).putExtra(MainActivity.POSITION_VALUE, String.valueOf(position));
        // setup() takes the activity through create, start, resume and visible, so the pager and
        // buttons exist on return.
        return Robolectric.buildActivity(SnapSlideActivity.class, intent).setup().get();
    }

    private static boolean rateable(SnapSlideActivity activity) {
        boolean like = activity.findViewById(R.id.button_like).isEnabled();
        // The two buttons must always agree; a mismatch fails the test here, so either value can
        // be returned.
        assertEquals(like, activity.findViewById(R.id.button_dislike).isEnabled());
        return like;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; AlertDialog hands the press on through the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the looper makes the dialog's listener run before press returns, so the
        // assertions that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForServer(final String objectId, final String field, final int value) throws Exception {
        waitFor(new Condition() {
            public boolean met() throws Exception {
                // optInt gives 0 for a missing field, so waiting for 0 would succeed at once.
                return image(objectId).optInt(field) == value;
            }
        });
    }

    /** IxnezaImageDB is a process-wide singleton, so rows of earlier tests in this JVM would remain. */
    @Test
    public void theButtonsFollowTheRatingOfTheVisibleSnap() {
        // Newest first, the rows are liked (3000), pending (2500), unrated (2000) and disliked
        // (1000). Because pending is left out, the pages become 0 = liked, 1 = unrated and 2 =
        // disliked.
        snap("liked", 1, 3000);
        storeSnap(app(), "pending", "caption pending", 0, 2500);
        snap("unrated", 0, 2000);
        snap("disliked", -1, 1000);
        // Position 1 is the unrated row, the only one with rating 0, so it is the only page where
        // the buttons are enabled.
        SnapSlideActivity activity = open(1);
        assertTrue(rateable(activity));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pending download is not in the grid, so the viewer pages over the same three rows.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        assertFalse(rateable(activity));
        pager.setCurrentItem(1);
        assertTrue(rateable(activity));
        pager.setCurrentItem(2);
        assertFalse(rateable(activity));
    }

    @Test
    public void aConfirmedLikeIsStoredAndSentAndTheOptOutSkipsTheDialog() throws Exception {
        // The server objects start with 3 and 0 likes, so the expected 4 and 1 mean each like adds
        // one.
        String first = serverImage("first", 3);
        String second = serverImage("second", 0);
        snap(first, 0, 2000);
        snap(second, 0, 1000);
        SnapSlideActivity activity = open(0);

        activity.findViewById(R.id.button_like).performClick();
        AlertDialog confirm = dialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox_preference)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Integer.valueOf(1), rating(first));
        assertFalse(rateable(activity));
        waitForServer(first, "imageLikes", 4);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        activity.findViewById(R.id.button_like).performClick();
        // The latest dialog is still the first confirmation, so no new dialog opened, yet the
        // rating below is already 1.
        assertSame(confirm, dialog());
        assertEquals(Integer.valueOf(1), rating(second));
        assertFalse(rateable(activity));
        waitForServer(second, "imageLikes", 1);
    }

    @Test
    public void dislikeReasonZeroMarksTheSnapAndTheServerEvenAfterAnotherReasonWasCancelled() throws Exception {
        String id = serverImage("disliked", 0);
        snap(id, 0, 1000);
        SnapSlideActivity activity = open(0);

        activity.findViewById(R.id.button_dislike).performClick();
        // Item 2 is chosen and then cancelled. The second dislike is confirmed without picking an
        // item, and the server ends with reasons [0], so the cancelled choice did not carry over.
        dialog().getListView().performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.button_dislike).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Integer.valueOf(-1), rating(id));
        assertFalse(rateable(activity));
        // Reason 0 keeps the viewer open, unlike reasons 1 and 2 in the next test.
        assertFalse(activity.isFinishing());
        waitForServer(id, "imageDislikes", 1);
        assertEquals("[0]", image(id).getJSONArray("dislikeReasons").toString());
    }

    @Test
    public void dislikeReasonsOneAndTwoAndDeleteRemoveTheSnapAndClose() {
        // Reasons 1 and 2 go through the dislike dialog, and pass 3 uses the delete menu item.
        // Rows stay in the database between passes.
        for (int reason = 1; reason <= 3; reason++) {
            String id = "gone" + reason;
            // Each pass deletes its gone row before the next pass starts, so the only row at 2000
            // is the current one. That keeps it at page 0, ahead of every kept row at 1000.
            snap(id, 0, 2000);
            snap("kept" + reason, 0, 1000);
            // The static flag is reset so the assertTrue below proves that this pass set it.
            MainActivity.deleteIntervalChanged = false;
            SnapSlideActivity activity = open(0);
            if (reason < 3) {
                activity.findViewById(R.id.button_dislike).performClick();
                dialog().getListView().performItemClick(null, reason, reason);
                press(DialogInterface.BUTTON_POSITIVE);
            } else {
                activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
            }
            assertNull(rating(id));
            assertEquals(Integer.valueOf(0), rating("kept" + reason));
            assertTrue(MainActivity.deleteIntervalChanged);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void wallpaperCopyAndShareUseTheVisibleSnapsFileAndLikeIt() throws Exception {
        String id = serverImage("shown", 0);
        // "missing" (2000) is page 0 and has no file. The server image (1000) is page 1, is
        // already rated 1, and gets a file below.
        snap("missing", 0, 2000);
        snap(id, 1, 1000);
        byte[] bytes = jpeg();
        // The snap's file is written into the app's external DCIM folder, under
        // .ixneza/<objectId>.jpg.
        File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_DCIM), ".ixneza/" + id + ".jpg");
        FileUtils.writeByteArrayToFile(file, bytes);
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app()));
        SnapSlideActivity activity = open(0);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wallpaper));
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        Bitmap wallpaper = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertEquals("Copied file.", ShadowToast.getTextOfLatestToast());
        // Copying puts the file, byte for byte, at DCIM/<objectId>.jpg in external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/" + id + ".jpg");
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(copy));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("caption " + id, share.getStringExtra(Intent.EXTRA_TEXT));
        // The image starts at 0 likes, so 3 means wallpaper, copy and share each sent one like.
        waitForServer(id, "imageLikes", 3);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wallpaper));
        assertEquals("Could not set wallpaper", ShadowToast.getTextOfLatestToast());
        // With no file for page 0, setting the wallpaper fails and leaves the same bitmap in
        // place.
        assertSame(wallpaper, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}

/*
 * Robolectric tests that drive the photo editors the way a user would. Each test builds an editor
 * around a generated two-colour JPEG and picks toolbar items once they appear. It then checks the
 * filter, crop, undo, send and permission paths through toasts, dialogs, the GPUImage bitmap and
 * saved files. Cropping and undo each recreate the activity, so those tests follow the controller
 * to the new instance before asserting. The send test reads back and deletes rows through
 * TestSupport's server helper. Colours are checked against thresholds because JPEG compression
 * shifts pixel values.
 */
package com.ixneza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest extends TestSupport {

    /** A 40x30 JPEG, red on the left half and blue on the right, as a file:// Uri. */
    private static Uri picture() throws Exception {
        // Column 20 is the boundary, so any sample with x of 20 or more must come out blue;
        // assertBlue and the crop frame both rely on this.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                bitmap.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        // Every call writes the same shot.jpg, so a later call overwrites the file behind any Uri
        // returned earlier.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 keeps compression changes small, but they are still there, which is why
        // colours are compared with margins.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** The editor as MainActivity starts it. */
    private static ActivityController<ImageFilterGPUActivity> editor() throws Exception {
        // The picture travels as a Uri string in the "fileURI" extra, the same extra
        // MainActivityTest expects when a gallery pick opens this editor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageFilterGPUActivity.class)
                .putExtra("fileURI", picture().toString());
        // setup() runs create, start and resume, so the layout and views exist before the test
        // looks anything up.
        return Robolectric.buildActivity(ImageFilterGPUActivity.class, intent).setup();
    }

    private static GPUImage gpuImage(Activity activity) {
        return ((GPUImageView) activity.findViewById(R.id.gpu_image_view)).getGPUImage();
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Toolbar items can be absent right after setup and after each recreate, so every menu use
     * first waits until the id is present.
     */
    private static void waitForItem(final Activity activity, final int id) throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                return menu(activity).findItem(id) != null;
            }
        });
    }

    /** Picks the item from the toolbar menu once it shows there. */
    private static void click(Activity activity, int id) throws Exception {
        waitForItem(activity, id);
        // performIdentifierAction returns true only when an item with this id handled the call, so
        // a missing or inert item fails here instead of passing silently.
        assertTrue(menu(activity).performIdentifierAction(id, 0));
    }

    private static void chooseFilter(Activity activity, String name) throws Exception {
        // The filter command opens a list dialog, and the newest dialog is taken to be that list.
        click(activity, R.id.action_apply_filter);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Matches on each adapter item's toString; a name that matches nothing clicks nothing, so
        // only the caller's later asserts catch a renamed filter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** The new instance of the activity once recreate() has run. */
    private static <T extends Activity> T recreated(final ActivityController<T> controller, final T old) throws Exception {
        // Compared by identity: the controller returns a different object only after recreate()
        // has built the replacement, so this skips the old, finishing instance.
        waitFor(new Condition() {
            public boolean met() {
                return controller.get() != old;
            }
        });
        return controller.get();
    }

    private static void assertBlue(Bitmap bitmap, int width, int height) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // Samples three quarters across and halfway down: (30, 15) for the 40x30 picture and (9,
        // 8) for the 12x16 crop, both blue pixels.
        int pixel = bitmap.getPixel(width * 3 / 4, height / 2);
        // Margins instead of an exact Color.BLUE, since JPEG compression moves channel values a
        // little.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    @Test
    public void anEmptyCaptionAsksFirstAndACaptionedSnapIsSentOnce() throws Exception {
        // nanoTime makes the sender and caption unique per run, so the server query below sees
        // only rows from this run.
        String sender = "sender-" + System.nanoTime();
        String caption = "caption " + System.nanoTime();
        // The senderId query later matches this stored value, which ties each uploaded row to this
        // editor.
        RuntimeEnvironment.getApplication().getSharedPreferences("IxnezaPreferencesFile", 0).edit()
                .putString("parseInstallationID", sender).commit();
        final ImageFilterGPUActivity activity = editor().get();

        // With the caption still empty, sending asks first instead of uploading.
        click(activity, R.id.action_send_image);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send without a caption?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Answering No must close the question, open no other dialog and leave the editor open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        EditText text = (EditText) activity.findViewById(R.id.caption_text);
        // The added surrounding spaces show that the editor trims the caption before storing it.
        text.setText("  " + caption + " ");
        // The keyboard's send action starts the same send as the toolbar item.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(new Condition() {
            public boolean met() {
                return activity.isFinishing();
            }
        });
        assertEquals("Image sent", ShadowToast.getTextOfLatestToast());
        // Every ImageData this editor sent: the "No" must not have sent one.
        String where = URLEncoder.encode(new JSONObject().put("senderId", sender).toString(), "UTF-8");
        // The where clause is the JSON {"senderId": sender}, URL-encoded; "results" holds every
        // matching row.
        JSONArray sent = new JSONObject(server("GET", "classes/ImageData?where=" + where, null, null)).getJSONArray("results");
        try {
            assertEquals(1, sent.length());
            JSONObject image = sent.getJSONObject(0);
            assertEquals(caption, image.getString("imageCaption"));
            // A new image starts at zero likes, and a width of 40 shows the picture went up
            // uncropped.
            assertEquals(0, image.getInt("imageLikes"));
            Bitmap uploaded = BitmapFactory.decodeStream(new URL(image.getJSONObject("imageFile").getString("url")).openStream());
            assertEquals(40, uploaded.getWidth());
        } finally {
            // Runs even when an assertion fails, so rows from a failed run are still removed from
            // the server.
            for (int i = 0; i < sent.length(); i++) {
                server("DELETE", "classes/ImageData/" + sent.getJSONObject(i).getString("objectId"), null, null);
            }
        }
    }

    @Test
    public void withoutANetworkTheSnapIsNotSentAndTheEditorStays() throws Exception {
        ImageFilterGPUActivity activity = editor().get();
        // A null active network makes the editor see no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.caption_text)).setText("offline");
        click(activity, R.id.action_send_image);
        waitFor(new Condition() {
            public boolean met() {
                // The failure toast is polled for rather than read once, because it need not exist
                // yet when the click returns.
                return "Image sending failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(activity.isFinishing());
        // The caption is set, so no question is asked; whichever dialog the send opened last must
        // be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAdjustableFilterFollowsTheSeekBarAndAFixedOneHidesIt() throws Exception {
        ImageFilterGPUActivity activity = editor().get();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        chooseFilter(activity, "Brightness");
        // Brightness takes a value, so choosing it shows the seek bar.
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        seekBar.setProgress(75);
        // The seek bar feeds the current filter directly: progress 75 must read back as brightness
        // 0.5, within 1e-4.
        assertEquals(0.5f, ((GPUImageBrightnessFilter) gpuImage(activity).getFilter()).getBrightness(), 1e-4f);
        // Undo appears once a filter has been applied.
        waitForItem(activity, R.id.action_undo);
        chooseFilter(activity, "Grayscale");
        assertTrue(gpuImage(activity).getFilter() instanceof GPUImageGrayscaleFilter);
        // Grayscale has no setting, so the seek bar is removed from the layout.
        assertEquals(View.GONE, seekBar.getVisibility());
    }

    @Test
    public void aCropIsSavedAndShownWithUndoWhichBringsBackTheOriginal() throws Exception {
        ActivityController<ImageFilterGPUActivity> controller = editor();
        ImageFilterGPUActivity activity = controller.get();
        click(activity, R.id.action_crop);
        final CropImageView crop = (CropImageView) activity.findViewById(R.id.cropImageView);
        // The view has no size until it is laid out, and the touch positions below depend on that
        // size.
        waitFor(new Condition() {
            public boolean met() {
                return crop.getWidth() > 0;
            }
        });
        // Drag a frame over the bitmap pixels (24, 4)-(36, 20), inside the blue half.
        Drawable drawable = crop.getDrawable();
        // Corners in bitmap pixels: x from 24 to 36 and y from 4 to 20 give a 12x16 crop lying
        // wholly right of column 20.
        float[] points = {24, 4, 36, 20};
        for (int i = 0; i < 4; i++) {
            // Even indices are x and odd ones y; each is scaled from the 40x30 bitmap to the
            // drawable's intrinsic size, which can differ.
            points[i] *= i % 2 == 0 ? drawable.getIntrinsicWidth() / 40f : drawable.getIntrinsicHeight() / 30f;
        }
        // The image matrix maps drawable coordinates to view content coordinates, and the padding
        // added below turns them into touch positions.
        crop.getImageMatrix().mapPoints(points);
        long time = SystemClock.uptimeMillis();
        // Pressing at the top-left corner and lifting 50 ms later at the bottom-right draws the
        // new frame.
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, points[0] + crop.getPaddingLeft(), points[1] + crop.getPaddingTop(), 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, points[2] + crop.getPaddingLeft(), points[3] + crop.getPaddingTop(), 0));
        // Confirming the crop saves the result and recreates the editor.
        click(activity, R.id.action_crop_select);

        activity = recreated(controller, activity);
        // The cropped file in external DCIM under MainActivity.tempFileName is 12x16 and blue, and
        // the recreated editor shows the same image.
        assertBlue(BitmapFactory.decodeFile(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + MainActivity.tempFileName), 12, 16);
        assertBlue(gpuImage(activity).getBitmapWithFilterApplied(), 12, 16);
        click(activity, R.id.action_undo);

        // Undo recreates the editor again, removes the undo item and brings back the 40-pixel-wide
        // original.
        activity = recreated(controller, activity);
        // Waiting for the filter item first proves the menu is built, so the missing undo item
        // means something.
        waitForItem(activity, R.id.action_apply_filter);
        assertNull(menu(activity).findItem(R.id.action_undo));
        assertEquals(40, gpuImage(activity).getBitmapWithFilterApplied().getWidth());
    }

    /** An image that can't be read fails the crop; the editor still saves its state after it. */
    @Test
    public void aFailedCropStillLetsEitherEditorSaveItsState() throws Exception {
        // A file Uri to a file that does not exist, so reading it for the crop fails.
        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.jpg"));
        // Granted up front so the outside editor does not stop at its permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A raw ActivityController type lets both editor classes share one loop; get() is then
        // cast to Activity.
        ActivityController[] editors = {
                Robolectric.buildActivity(ImageFilterGPUActivity.class, new Intent().putExtra("fileURI", missing.toString())).setup(),
                Robolectric.buildActivity(ImageFilterGPUOutsideActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, missing)).setup()};
        for (ActivityController editor : editors) {
            click((Activity) editor.get(), R.id.action_crop);
            click((Activity) editor.get(), R.id.action_crop_select);
            assertEquals("Cropping failed. Please try again.", ShadowToast.getTextOfLatestToast());
            Bundle state = new Bundle();
            // Saving state must still work after the failure and keep the original Uri under
            // "croppedBitmapImage".
            editor.saveInstanceState(state);
            assertEquals(missing.toString(), state.getString("croppedBitmapImage"));
        }
    }

    @Test
    public void theOutsideEditorLoadsTheSharedImageOnlyWithReadPermission() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, picture());
        ActivityController<ImageFilterGPUOutsideActivity> controller = Robolectric.buildActivity(ImageFilterGPUOutsideActivity.class, send).setup();
        ImageFilterGPUOutsideActivity activity = controller.get();
        // Without permission, the outside editor asks for read access on start with request code
        // 199.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(199, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The denial goes straight to the callback: a toast appears and no image is loaded.
        activity.onRequestPermissionsResult(199, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't send the snap.", ShadowToast.getTextOfLatestToast());
        assertNull(gpuImage(activity).getBitmapWithFilterApplied());
        // The resume after the permission dialog does not ask again.
        controller.pause().resume();
        // The same request object means the pause and resume did not ask a second time.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once permission is granted and reported, the shared picture loads at its full 40x30
        // size.
        activity.onRequestPermissionsResult(199, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertBlue(gpuImage(activity).getBitmapWithFilterApplied(), 40, 30);

        // With permission already held, a fresh editor loads the image without asking.
        activity = Robolectric.buildActivity(ImageFilterGPUOutsideActivity.class, send).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(40, gpuImage(activity).getBitmapWithFilterApplied().getWidth());

        Intent view = new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_STREAM, picture());
        // A VIEW intent with the same stream makes the editor finish during create.
        assertTrue(Robolectric.buildActivity(ImageFilterGPUOutsideActivity.class, view).create().get().isFinishing());
    }
}

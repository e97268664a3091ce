/*
 * Robolectric tests of the main screen. They check its two tabs and the first-start showcases, and
 * that a received cell opens the slide show. They also check that the grid reloads after deletes
 * and that a gallery pick starts the editor. Snaps are seeded with TestSupport's storeSnap, and
 * waitForCells holds each check until the grid shows the expected count.
 */
package com.ixneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /** The showcase that shows over the activity, or null. */
    private static ShowcaseView showcase(View view) {
        // Only a showcase that is still showing counts; a hidden one is passed over.
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) {
            return (ShowcaseView) view;
        }
        // Searches the view tree depth first; the instanceof test in the loop condition stops at
        // leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean showsShowcase(Activity activity) {
        return showcase(activity.getWindow().getDecorView()) != null;
    }

    @Test
    public void startsWithBothTabsAndShowsTheShowcasesOnFirstStartOnly() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Received", tabs.getTabAt(0).getText().toString());
        assertEquals("Trending", tabs.getTabAt(1).getText().toString());

        // First start: the received tab's showcase, then the trending tab's once it is closed.
        assertTrue(showsShowcase(activity));
        final ShowcaseView first = showcase(activity.getWindow().getDecorView());
        // Hiding the first showcase must bring up a second one, told apart from the first by
        // identity.
        first.hide();
        final MainActivity started = activity;
        waitFor(new Condition() {
            public boolean met() {
                ShowcaseView second = showcase(started.getWindow().getDecorView());
                return second != null && second != first;
            }
        });
        // Once the second showcase is hidden, none may remain.
        showcase(activity.getWindow().getDecorView()).hide();
        waitFor(new Condition() {
            public boolean met() {
                return !showsShowcase(started);
            }
        });

        // A second launch shows no showcase, so the first-start state outlives the activity that
        // set it.
        assertFalse(showsShowcase(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void aTappedReceivedCellOpensTheSlideShowAtItsPosition() throws Exception {
        Uri older = storeSnap(RuntimeEnvironment.getApplication(), "older", "older snap", 8, 1000);
        Uri newer = storeSnap(RuntimeEnvironment.getApplication(), "newer", "newer snap", 8, 2000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.downloadedImageList);
        // Both stored snaps must be on screen before a cell can be tapped.
        waitForCells(grid, 2);
        View second = grid.getChildAt(1);
        // Taps 10 pixels inside the second cell's top-left corner.
        tap(grid, second.getLeft() + 10, second.getTop() + 10);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SnapSlideActivity.class.getName(), started.getComponent().getClassName());
        // The position is passed as the string "1", not as an int.
        assertEquals("1", started.getStringExtra(MainActivity.POSITION_VALUE));

        // Back from a delete in the slide show: the grid reloads and the flag is cleared.
        controller.pause();
        // The row is deleted while the activity is paused, and the static flag is raised before
        // resume, the same order a delete in the slide show leaves behind.
        RuntimeEnvironment.getApplication().getContentResolver().delete(older, null, null);
        MainActivity.deleteIntervalChanged = true;
        controller.resume();
        waitForCells(grid, 1);
        assertFalse(MainActivity.deleteIntervalChanged);

        // The same through a rotation, when the tabs' fragments come back without getItem.
        RuntimeEnvironment.getApplication().getContentResolver().delete(newer, null, null);
        MainActivity.deleteIntervalChanged = true;
        // recreate() builds new views, so the grid is looked up again on the new activity; the old
        // reference would never show the reload.
        grid = (RecyclerView) controller.recreate().get().findViewById(R.id.downloadedImageList);
        waitForCells(grid, 0);
        assertFalse(MainActivity.deleteIntervalChanged);
    }

    @Test
    public void aPickedImageOpensTheEditorAndACancelledPickNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // RoboMenuItem sends the item straight to the handler without building a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A cancelled pick carries no data and must start nothing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        pick = shadowOf(activity).getNextStartedActivity();
        // A successful pick passes the content Uri on unchanged as the editor's "fileURI" string.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageFilterGPUActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("content://media/external/images/media/7", editor.getStringExtra("fileURI"));
    }
}

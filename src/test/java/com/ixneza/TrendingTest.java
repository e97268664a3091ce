package com.ixneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.parse.Parse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrendingTest extends TestSupport {

    private MainActivity activity;

    private View trendingTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 1 of the main pager is the trending tab.
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(1).getView();
    }

    private static String caption(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.image_caption)).getText().toString();
    }

    private static void waitUntilShown(final View view) throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static String likesInToolbar(Intent intent) throws Exception {
        SnapSlideTrendingActivity slides = Robolectric.buildActivity(SnapSlideTrendingActivity.class, intent).setup().get();
        final Toolbar toolbar = (Toolbar) slides.findViewById(R.id.toolbar);
        waitFor(new Condition() {
            public boolean met() {
                // The like-count item only exists once the toolbar menu has been inflated, so the
                // test waits for it.
                return toolbar.getMenu().findItem(R.id.action_like_number) != null;
            }
        });
        return ((TextView) toolbar.getMenu().findItem(R.id.action_like_number).getActionView()).getText().toString();
    }

    @Test
    public void listsTheMostLikedFirstAndOpensTheTappedOne() throws Exception {
        clearServer();
        // Likes of 3 and 7 mean the grid should show "liked most" first.
        createImage(new byte[]{1}, "liked less", 3, "someone");
        createImage(new byte[]{2}, "liked most", 7, "someone");
        RecyclerView grid = (RecyclerView) trendingTab().findViewById(R.id.trendingImageList);
        waitForCells(grid, 2);
        assertEquals("liked most", caption(grid, 0));
        assertEquals("liked less", caption(grid, 1));

        View second = grid.getChildAt(1);
        // The tap lands 10 px inside the second cell's top-left corner, in the grid's coordinates.
        tap(grid, second.getLeft() + 10, second.getTop() + 10);
        Intent slides = shadowOf(activity).getNextStartedActivity();
        assertEquals(SnapSlideTrendingActivity.class.getName(), slides.getComponent().getClassName());
        assertEquals("1", slides.getStringExtra(MainActivity.POSITION_VALUE));
        // Position "1" opens "liked less", whose 3 likes appear in the toolbar.
        assertEquals("'s 3", likesInToolbar(slides));

        // A position past the end opens the last page.
        assertEquals("'s 3", likesInToolbar(slides.putExtra(MainActivity.POSITION_VALUE, "5")));
    }

    @Test
    public void nothingTrendingTurnsOnRefreshWhichThenShowsImages() throws Exception {
        clearServer();
        View tab = trendingTab();
        waitUntilShown(tab.findViewById(R.id.nothingtrending));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) tab.findViewById(R.id.swiperefresh);
        assertTrue(refresh.isEnabled());

        createImage(new byte[]{1}, "new arrival", 0, "someone");
        ((TrendingFragment) ((ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(1)).onRefresh();
        RecyclerView grid = (RecyclerView) tab.findViewById(R.id.trendingImageList);
        waitForCells(grid, 1);
        assertEquals("new arrival", caption(grid, 0));
        // Once the refresh returns an image, the "nothing trending" text is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.nothingtrending).getVisibility());
    }

    @Test
    public void theServerDownShowsTheErrorText() throws Exception {
        destroyParse();
        // Parse is set up again against an address where no server answers, so loading the tab
        // fails.
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("ixneza").clientKey("ixneza-client-key").server("http://localhost:81/parse/").build());
        // Nothing listens there: Parse tries four more times, some 15 to 30 s, before it gives up.
        View tab = trendingTab();
        waitUntilShown(tab.findViewById(R.id.errormsg));
        // Refresh stays enabled after the error, so the user can try again.
        assertTrue(tab.findViewById(R.id.swiperefresh).isEnabled());
    }
}

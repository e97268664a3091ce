/*
 * Prints the toolbar title, each tab with the shown one marked, and the caption of every row
 * currently laid out in the shown page's grid.
 */
package com.ixneza;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, with Robolectric as its host (not a test): creates MyApplication, launches
 * MainActivity, lets the main looper and background work settle, and prints the main screen.
 * README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of a 100 ms sleep plus a looper idle give background threads about 5 s to
        // post their results. This is a fixed wait, so slower work is simply not shown.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (shown)" : ""));
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View page = ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // The page's root view may itself be the RecyclerView; otherwise the grid is looked up by
        // the trendingImageList id.
        RecyclerView grid = (RecyclerView) (page instanceof RecyclerView ? page : page.findViewById(R.id.trendingImageList));
        // getChildCount counts the views laid out, not every item in the adapter.
        System.out.println("Rows: " + grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.image_caption)).getText());
        }
    }
}

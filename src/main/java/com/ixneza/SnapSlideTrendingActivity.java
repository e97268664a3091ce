/*
 * Shows trending images in a pager built from a list of TrendingImageID, passed serialized in the
 * launching intent along with a start position. The adapter creates each page with
 * SnapSlideTrendingFragment from the item's link and caption. The options menu shows the current
 * item's like count and is rebuilt whenever the page changes. The list must be read from the
 * intent before the pager asks for pages, because getItem, getCount and onCreateOptionsMenu all
 * index into it.
 */
package com.ixneza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

public class SnapSlideTrendingActivity extends ActionBarActivity {
    private SnapSlideTrendingPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * The list comes from the intent wrapper and is never changed here, so page positions are list
     * indexes.
     */
    private ArrayList<TrendingImageID> arrayList;
    private int currentPage;
    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SetAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_slide);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(null != toolbar)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        viewPager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new SnapSlideTrendingPagerAdapter(getSupportFragmentManager());
        Intent intent = getIntent();
        currentPage = Integer.parseInt(intent.getStringExtra(MainActivity.POSITION_VALUE));
        // A missing extra makes the wrapper null and the next line throws.
        TrendingImageIDWrapper trendingImageIDWrapper = (TrendingImageIDWrapper)intent.getSerializableExtra(MainActivity.ARRAY_LIST_TRENDING);
        arrayList = trendingImageIDWrapper.getItemDetails();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                //Refresh menu so the like number updates for the new image
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        viewPager.setCurrentItem(currentPage);
        // ViewPager clamps the requested item to the adapter's range, and reading it back keeps
        // currentPage a valid list index for the menu. For example, with 5 items and a start of 7,
        // the pager shows item 4.
        currentPage = viewPager.getCurrentItem();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trending, menu);
        MenuItem menuItem = menu.findItem(R.id.action_like_number);
        TextView textView = (TextView)getLayoutInflater().inflate(R.layout.text_trending,null);
        // The label is "'s " followed by the like count, for example "'s 12" for an item with 12
        // likes.
        textView.setText("'s " + arrayList.get(currentPage).getLikes());
        menuItem.setActionView(textView);
        return true;
    }

    private void SetAppTheme()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String selectedColor = sharedPrefs.getString("pref_color_profile", "1");
        // Same mapping as SnapSlideActivity: "1" to "6" pick a color theme, and other numbers keep
        // the declared theme.
        int currentColor = Integer.parseInt(selectedColor);
        switch (currentColor)
        {
            case 1:
                setTheme(R.style.AppThemeRed);
                break;
            case 2:
                setTheme(R.style.AppThemeBlue);
                break;
            case 3:
                setTheme(R.style.AppThemeGreen);
                break;
            case 4:
                setTheme(R.style.AppThemeOrange);
                break;
            case 5:
                setTheme(R.style.AppThemePink);
                break;
            case 6:
                setTheme(R.style.AppThemePurple);
                break;
        }
    }

    private class SnapSlideTrendingPagerAdapter extends FragmentStatePagerAdapter
    {
        public SnapSlideTrendingPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages get the item's link rather than a local file name, unlike the pages in
            // SnapSlideActivity.
            return SnapSlideTrendingFragment.create(arrayList.get(position).getLink(), arrayList.get(position).getCaption());
        }

        @Override
        public int getCount() {
            // A null list gives an empty pager instead of an exception.
            return arrayList!=null?arrayList.size():0;
        }
    }
}

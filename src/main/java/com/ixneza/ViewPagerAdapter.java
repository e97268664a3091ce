/*
 * Backs a tabbed pager with a downloaded-images fragment at position 0 and a trending fragment at
 * position 1, keeping one cached instance of each. The constructor adopts instances the fragment
 * manager already holds, and getItem creates missing ones on demand. Item counts and the trending
 * list are read through these cached references, which stay null until a tab is created or
 * restored.
 */
package com.ixneza;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

  public class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Indexed directly by pager position, so it needs at least as many entries as getCount
         * reports.
         */
        private String mTitles[];
        private int tabCount;
        private TrendingFragment trendingFragment;
        private DownloadedImagesFragment downloadedImagesFragment;


        public ViewPagerAdapter(FragmentManager fm, String mTitles[], int mNumbOfTabs) {
            super(fm);
            this.mTitles = mTitles;
            this.tabCount = mNumbOfTabs;
            trendingFragment = null;
            downloadedImagesFragment = null;
            // A recreated activity's fragment manager has already restored the tab fragments, and
            // the pager shows those without calling getItem.
            if (fm.getFragments() != null) {
                // A null entry in the list is skipped, because instanceof is false for null.
                for (Fragment fragment : fm.getFragments()) {
                    if (fragment instanceof DownloadedImagesFragment) {
                        downloadedImagesFragment = (DownloadedImagesFragment) fragment;
                    } else if (fragment instanceof TrendingFragment) {
                        trendingFragment = (TrendingFragment) fragment;
                    }
                }
            }
        }

        @Override
        public String getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Only positions 0 and 1 are built, and any other index returns null.
            switch (i) {
                case 0:
                    if(downloadedImagesFragment == null){
                        downloadedImagesFragment = DownloadedImagesFragment.newInstance();
                    }
                    // Reusing the cached instance keeps the count and list accessors pointed at
                    // the fragment the pager actually shows.
                    fragment = downloadedImagesFragment;
                    break;
                case 1:
                    if(trendingFragment == null){
                       trendingFragment = TrendingFragment.newInstance();
                    }
                    fragment = trendingFragment;
                    break;
            }
            return fragment;
        }

        /**
         * Gives 0 for a tab whose fragment does not exist yet, rather than failing.
         */
        public int getItemCountInItemSelected(int i){
            switch (i) {
                case 0:
                	if (downloadedImagesFragment != null){
               		 return downloadedImagesFragment.getItemCount();
                	}
                	return 0;
                case 1:
                	if (trendingFragment != null){
                    	return trendingFragment.getItemCount();
                	}
                // Case 1 falls through to here when the trending fragment is still null, so it
                // also yields 0.
                default:
                	return 0;
            }
        }

        @Override
        public int getCount() {
            // Comes from the constructor, and getItem only fills positions 0 and 1, so this count
            // must not exceed 2.
            return tabCount;
        }

        /**
         * Returns null until getItem has created the trending tab or the fragment manager restored it.
         */
        public ArrayList<TrendingImageID> getTrendingArrayList(){
            if (trendingFragment != null){
                return trendingFragment.getTrendingArrayList();
            }
            else{
                return null;
            }
        }

    }

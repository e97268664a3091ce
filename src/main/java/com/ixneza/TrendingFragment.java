/*
 * Shows trending images in a two-column grid, fetched from the Parse cloud function
 * "trendingImages". onCreateView builds the views and starts the first fetch; its callback turns
 * each map in the "imagedata" list into a TrendingImageID, prefetches each link into Fresco's
 * bitmap cache and installs a new adapter. A swipe calls onRefresh, which repeats the fetch
 * without prefetching. Pull-to-refresh is turned on only when the first fetch shows an error or
 * the empty message, and is turned off again once images are shown.
 */
package com.ixneza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class TrendingFragment extends Fragment implements View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private TrendingImageListAdapter trendingImageListAdapter;
    /**
     * Raw list of the "imagedata" entries from the first fetch; each entry is cast to a HashMap of
     * strings.
     */
    private ArrayList list;
    private RecyclerViewTouchListener recyclerViewTouchListener;
    private TextView textView, textViewNothingTrending;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null before the first result, after a failed fetch and after an empty result; otherwise one
     * entry per image, in server order.
     */
    private ArrayList<TrendingImageID> listTrendingImages;

    public TrendingFragment() {
        // Required empty public constructor
    }

    public static TrendingFragment newInstance() {
        return new TrendingFragment();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trending_image_fragments, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.trendingImageList);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Cleared so getItemCount reports 0 until a fetch installs an adapter.
        trendingImageListAdapter = null;

        // Get Preference for color
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        //Setup the preference for color profile for the user
        String colorPref = sharedPref.getString("pref_color_profile", "1");

        // parseInt throws NumberFormatException if the stored value is not a number; values
        // outside 1 to 6 keep the refresh layout's default colours.
        switch(Integer.parseInt(colorPref)){
            case 1  : swipeRefreshLayout.setColorSchemeResources(R.color.red_light);
                break;
            case 2  : swipeRefreshLayout.setColorSchemeResources(R.color.blue_light);
                break;
            case 3  : swipeRefreshLayout.setColorSchemeResources(R.color.green_light);
                break;
            case 4  : swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light);
                break;
            case 5  : swipeRefreshLayout.setColorSchemeResources(R.color.pink_light);
                break;
            case 6  : swipeRefreshLayout.setColorSchemeResources(R.color.purple_light);
                break;
        }
        // Off while the first fetch runs; the callback turns it on only for an error or an empty
        // result.
        swipeRefreshLayout.setEnabled(false);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // The cast throws ClassCastException if the host activity does not implement
        // View.OnTouchListener; grid touches go straight to the activity, not to this fragment's
        // onTouch.
        recyclerView.setOnTouchListener((View.OnTouchListener)getActivity());
        // Kept off until a non-empty result installs an adapter.
        recyclerView.setNestedScrollingEnabled(false);

        textView = (TextView) rootView.findViewById(R.id.errormsg);
        textViewNothingTrending = (TextView) rootView.findViewById(R.id.nothingtrending);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_circle);

        // The cloud function is called with an empty parameter map.
        final HashMap<String, Object> dummyParams = new HashMap<>();
        ParseCloud.callFunctionInBackground("trendingImages", dummyParams, new FunctionCallback<HashMap<String, ArrayList>>() {
            @Override
            public void done(HashMap<String, ArrayList> o, ParseException e) {
                // Success path, still wrapped in try: a missing "imagedata" key (list is null) or
                // an entry that is not a HashMap throws, and the catch shows the same error view
                // as a failed call.
                if (e == null) {
                    try {
                        list = o.get("imagedata");
                        listTrendingImages = null;
                        // An empty list skips the grid and shows the "nothing trending" message
                        // instead.
                        if (list.size() > 0) {
                            listTrendingImages = new ArrayList<TrendingImageID>(list.size());


                            ImagePipeline imagePipeline = Fresco.getImagePipeline();

                            for (int i = 0; i < list.size(); i++) {

                                HashMap<String, String> hashMap = (HashMap) list.get(i);

                                // A missing "likes" key becomes the text "null" through
                                // String.valueOf, while a missing link or caption stays null.
                                TrendingImageID trendingImageID = new TrendingImageID(hashMap.get("link"), hashMap.get("caption"), String.valueOf(hashMap.get("likes")));
                                listTrendingImages.add(trendingImageID);

                                // Each link is fetched into Fresco's bitmap cache at high
                                // priority, with network fetch allowed, so grid cells can show it
                                // sooner.
                                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(hashMap.get("link")))
                                                        .setRequestPriority(Priority.HIGH)
                                                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                                                .build();

                                imagePipeline.prefetchToBitmapCache(imageRequest, getActivity().getApplicationContext());
                            }

                            // A new adapter replaces any earlier one rather than updating it.
                            trendingImageListAdapter = new TrendingImageListAdapter(listTrendingImages);
                            recyclerView.setAdapter(trendingImageListAdapter);
                            recyclerView.setNestedScrollingEnabled(true);

                            progressBar.setVisibility(View.GONE);
                            textView.setVisibility(View.GONE);
                            swipeRefreshLayout.setEnabled(false);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            textViewNothingTrending.setVisibility(View.VISIBLE);
                            // Enabled so the user can swipe to try again.
                            swipeRefreshLayout.setEnabled(true);
                        }
                        // Made visible for both the filled and the empty result; the catch and the
                        // error branch do the same.
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e1) {
                        // Any exception while building the list discards the partial list and
                        // shows the error text with refresh enabled.
                        listTrendingImages = null;
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setEnabled(true);
                    }
                } else {
                    listTrendingImages = null;
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setEnabled(true);
                }
            }
        });

        return rootView;
    }

    /**
     * Null until a non-empty fetch completes; the list itself is returned, not a copy.
     */
    public ArrayList<TrendingImageID> getTrendingArrayList() {
        return listTrendingImages;
    }

    /**
     * Reflects the last installed adapter, which an empty refresh leaves in place.
     */
    public int getItemCount(){
        return (trendingImageListAdapter==null)?0:trendingImageListAdapter.getItemCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the loader with MainActivity's image loader id from this fragment's
        // LoaderManager.
        getLoaderManager().destroyLoader(MainActivity.IMAGE_LOADER_ID);                     // destroy the loader
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // recyclerViewTouchListener is set in onAttach; returning false leaves the event for the
        // view to handle.
        recyclerViewTouchListener.onTouch();
        return false;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * The host activity must implement this; onAttach casts the context to it.
     */
    public interface RecyclerViewTouchListener {
        void onTouch();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are cast, so a context that is not an Activity leaves the
        // listener null.
        if (context instanceof Activity) {
            try {
                recyclerViewTouchListener = (RecyclerViewTouchListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement RecyclerViewTouchListener");
            }
        }
    }

    @Override
    public void onRefresh() {

        // Both messages are hidden first so an old one is not shown while the refresh runs.
        textViewNothingTrending.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        final HashMap<String, Object> dummyParams = new HashMap<>();
        // Same cloud call as in onCreateView, but the entries are not prefetched into Fresco.
        ParseCloud.callFunctionInBackground("trendingImages", dummyParams, new FunctionCallback<HashMap<String, ArrayList>>() {
            @Override
            public void done(HashMap<String, ArrayList> o, ParseException e) {
                if (e == null) {
                    // Cleared before parsing, so it stays null when the refreshed list is empty.
                    listTrendingImages = null;
                    ArrayList list = o.get("imagedata");

                    if(list.size()>0) {
                        listTrendingImages = new ArrayList<TrendingImageID>(list.size());
                        for (int i = 0; i < list.size(); i++) {
                            HashMap<String, String> hashMap = (HashMap) list.get(i);
                            TrendingImageID trendingImageID = new TrendingImageID(hashMap.get("link"), hashMap.get("caption"), String.valueOf(hashMap.get("likes")));
                            listTrendingImages.add(trendingImageID);
                        }
                        trendingImageListAdapter = new TrendingImageListAdapter(listTrendingImages);
                        recyclerView.setAdapter(trendingImageListAdapter);
                        recyclerView.setNestedScrollingEnabled(true);
                        // Refresh is turned off once images are shown, as after the first fetch.
                        swipeRefreshLayout.setEnabled(false);
                    }
                    else {
                            // Empty result: refresh stays enabled, so the user can swipe again.
                            progressBar.setVisibility(View.GONE);
                            textViewNothingTrending.setVisibility(View.VISIBLE);
                    }

                    // Stops the spinner for both the filled and the empty result.
                    swipeRefreshLayout.setRefreshing(false);

                } else {
                    // Failed call: the old list is dropped and the error text is shown, with
                    // refresh left enabled.
                    listTrendingImages = null;
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}

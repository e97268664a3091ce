package com.ixneza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The received tab: a two-column grid of the downloaded snaps, loaded from the content provider.
 */
public class DownloadedImagesFragment extends Fragment {

    private ImageListAdapter imageListAdapter;

    public static DownloadedImagesFragment newInstance() {
        return new DownloadedImagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_downloaded_images, container, false);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Taps on a cell reach the host activity, which opens the slide show.
        recyclerView.setOnTouchListener((View.OnTouchListener) getActivity());
        imageListAdapter = new ImageListAdapter(getActivity());
        recyclerView.setAdapter(imageListAdapter);
        getLoaderManager().initLoader(MainActivity.IMAGE_LOADER_ID, null, imageListAdapter);
        return recyclerView;
    }

    public int getItemCount() {
        return (imageListAdapter == null) ? 0 : imageListAdapter.getItemCount();
    }
}

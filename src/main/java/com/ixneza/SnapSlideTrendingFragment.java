package com.ixneza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

//Page of the trending slide show: the image at its link and its caption
public class SnapSlideTrendingFragment extends Fragment
{
    public static final String LINK = "link";
    public static final String CAPTION_TEXT = "captionText";

    public static SnapSlideTrendingFragment create(String link, String caption)
    {
        SnapSlideTrendingFragment fragment = new SnapSlideTrendingFragment();
        Bundle args = new Bundle();
        args.putString(LINK, link);
        args.putString(CAPTION_TEXT, caption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_snap_display, container, false);
        TouchImageView imageDisplay = (TouchImageView)rootView.findViewById(R.id.selected_image);
        Glide.with(this).load(getArguments().getString(LINK)).into(imageDisplay);
        TextView captionView = (TextView)rootView.findViewById(R.id.caption_text);
        captionView.setText(getArguments().getString(CAPTION_TEXT));
        return rootView;
    }
}

package com.ixneza;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

//Fragment class that is the actual page view of the images
//This is the fragment class used to show images in liked and disliked sections
public class SnapSlidePageFragment extends Fragment
{
    public static final String CAPTION_TEXT = "captionText";
    public static final String FILE_PATH = "filePath";
    private String caption;
    private String file;

    /**
     * File name and caption go in the arguments Bundle rather than fields, so they survive when
     * FragmentStatePagerAdapter recreates the fragment from saved state.
     */
    public static SnapSlidePageFragment create(String file, String caption)
    {
        SnapSlidePageFragment fragment = new SnapSlidePageFragment();
        Bundle args = new Bundle();
        args.putString(SnapSlidePageFragment.FILE_PATH,file);
        args.putString(SnapSlidePageFragment.CAPTION_TEXT, caption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // file is a bare name, not a path. It is joined to the app's DCIM/.ixneza folder below.
        file = getArguments().getString(SnapSlidePageFragment.FILE_PATH);
        caption = getArguments().getString(SnapSlidePageFragment.CAPTION_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_snap_display, container, false);
        TouchImageView imageDisplay = (TouchImageView)rootView.findViewById(R.id.selected_image);
        // The same private location is used by SnapSlideActivity for wallpaper, copy and share.
        File imgFile  = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/.ixneza/" +file);
        imageDisplay.setImageURI(Uri.fromFile(imgFile));
        TextView captionView = (TextView)rootView.findViewById(R.id.caption_text);
        captionView.setText(caption);
        return rootView;
    }
}

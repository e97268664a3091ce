/*
 * Feeds a RecyclerView from a CursorLoader over IxnezaImageContentProvider, listing only rows
 * whose colImageDownloaded equals DownloadManager.STATUS_SUCCESSFUL. The same object serves as the
 * loader callbacks: onLoadFinished stores the cursor and refreshes the list, onLoaderReset clears
 * it, and the list is empty until the first load. Each row shows its image, its caption and its
 * position.
 */
package com.ixneza;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    /**
     * Null until the loader delivers data and again after a reset; getItemCount reports 0 in both
     * cases.
     */
    private Cursor cursor;

    public ImageListAdapter(Context context){
        this.context = context;
        cursor = null; //On initialisation
    }
    public class ImageViewHolder extends RecyclerView.ViewHolder{
        protected SquareImageView receivedImage;
        protected TextView textViewCaption;
        protected TextView textViewUri;

        public ImageViewHolder(View itemView) {
            super(itemView);
            receivedImage = (SquareImageView) itemView.findViewById(R.id.display_image);
            textViewCaption = (TextView) itemView.findViewById(R.id.image_caption);
            textViewUri = (TextView) itemView.findViewById(R.id.file_uri);
        }
    }
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.display_image, viewGroup, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder receivedImagesViewHolder, int position) {
        // The local copy under DCIM/.ixneza, named by colImageName, comes first. If that file is
        // gone, the image is loaded from colImageURL instead.
        if(cursor!= null && cursor.getCount()>0){
            // Moves the shared cursor to the bound row before any of its columns are read.
            cursor.moveToPosition(position);
            File file = new File(context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/.ixneza/" +cursor.getString(cursor.getColumnIndex("colImageName")));
            if(file.exists())
                Glide.with(context.getApplicationContext()).load(Uri.fromFile(file)).into(receivedImagesViewHolder.receivedImage);
            else    //somehow the image has been deleted
                Glide.with(context.getApplicationContext()).load(cursor.getString(cursor.getColumnIndex("colImageURL"))).into(receivedImagesViewHolder.receivedImage);

            receivedImagesViewHolder.textViewCaption.setText(cursor.getString(cursor.getColumnIndex("colImageCaption")));
            //Populate the textview with the position of the image
            receivedImagesViewHolder.textViewUri.setText(String.valueOf(position));
        }
        // Holders are never reused, so each bound row keeps its own views and loaded image.
        receivedImagesViewHolder.setIsRecyclable(false); //Stop recycling, we will take care of the uri ourselves!
    }

    @Override
    public int getItemCount() {
        return cursor == null?0:cursor.getCount();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The status constant is passed as a string selection argument to match the single
        // placeholder.
        String mSelectionClause = "colImageDownloaded = ?";
        String[] mSelectionArgs = {String.valueOf(DownloadManager.STATUS_SUCCESSFUL)};
        return new CursorLoader(context, IxnezaImageContentProvider.CONTENT_URI, MainActivity.mProjection,
                mSelectionClause, mSelectionArgs,null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor replaces the old one, and the whole list is bound again.
        this.cursor = data;
        notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursor = null;
        notifyDataSetChanged();
    }
}

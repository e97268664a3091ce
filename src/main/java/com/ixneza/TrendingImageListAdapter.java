package com.ixneza;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds TrendingImageID items to grid cells: image, caption and position.
 */
public class TrendingImageListAdapter extends RecyclerView.Adapter<TrendingImageListAdapter.TrendingImageViewHolder> {

    private ArrayList<TrendingImageID> linkArrayList = null;

    //Receive the list of URI of images to be displayed in the List and there captions thru this adapter
    public TrendingImageListAdapter(ArrayList<TrendingImageID> arrayList) {
        linkArrayList = arrayList;
    }

    @Override
    public TrendingImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.display_trending, viewGroup, false);

        return new TrendingImageViewHolder(itemView);
    }

    /*
    Bind the int position to get the URI from list of URI's and assign it to receivedImage
    the image mImageView
    */
    @Override
    public void onBindViewHolder(TrendingImageViewHolder trendingImageViewHolder, int position) {

        trendingImageViewHolder.receivedImage.setImageURI(Uri.parse(linkArrayList.get(position).getLink()));
        trendingImageViewHolder.textViewCaption.setText(linkArrayList.get(position).getCaption());
        // Shows the item's list index, not its link.
        trendingImageViewHolder.textViewUri.setText(String.valueOf(position));
        // Without recycling, every cell that scrolls into view inflates a new holder.
        trendingImageViewHolder.setIsRecyclable(false);                                            // Keep cells from the invisible portion from being recycled into the top of the grid
    }

    // Return the size of the list.
    @Override
    public int getItemCount() {
        // A null list is shown as an empty grid rather than throwing.
        return (linkArrayList==null)?0:linkArrayList.size();
    }

    /*
    This class extends ViewHolder and hence is responsible for displaying the data
    Data in this case is the pictures
    */

    public class TrendingImageViewHolder extends RecyclerView.ViewHolder {

        protected TextView textViewCaption;
        protected TextView textViewUri;
        protected SquareDraweeView receivedImage;

        /**
         * The display_trending layout must contain display_image as a SquareDraweeView, plus
         * image_caption and file_uri.
         */
        public TrendingImageViewHolder(View v) {
            super(v);
            receivedImage = (SquareDraweeView) v.findViewById(R.id.display_image);
            textViewCaption = (TextView) v.findViewById(R.id.image_caption);
            textViewUri = (TextView) v.findViewById(R.id.file_uri);
        }
    }
}

/*
 * Wraps a list of TrendingImageID in one Serializable object so the list can be passed as a single
 * value; it keeps the given list, not a copy.
 */
package com.ixneza;

import java.io.Serializable;
import java.util.ArrayList;

public class TrendingImageIDWrapper implements Serializable {

    private static final long serialVersionUID = 1L;
    private ArrayList<TrendingImageID> itemList;

    public TrendingImageIDWrapper(ArrayList<TrendingImageID> itemDetails) {
        this.itemList = itemDetails;
    }

    public ArrayList<TrendingImageID> getItemDetails() {
        return itemList;
    }
}

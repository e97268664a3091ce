package com.ixneza;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model with two string fields bound to the JSON keys "alert" and "imageCaption". A key
 * missing from the JSON leaves its field null.
 */
public class ImageID {


    /**
     * Item alert
     */
    @SerializedName("alert")
    private String alert;



    /**
     * Item imageCaption
     */
    @SerializedName("imageCaption")
    private String imageCaption;

    /**
     * Returns the item alert
     */
    public String getAlert() {
        return alert;
    }


    /**
     * Sets the item alert
     *
     * @param alert
     *            alert to set
     */
    public void setAlert(String alert) {
        this.alert = alert;
    }

    /**
     * Returns the item imageCaption
     */
    public String getImageCaption() {
        return imageCaption;
    }

    /**
     * Sets the item imageCaption
     *
     * @param imageCaption
     *            imageCaption to set
     */
    public void setImageCaption(String imageCaption) {
        this.imageCaption = imageCaption;
    }


}

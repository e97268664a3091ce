/*
 * Holds one trending image's link, caption and like count, all as strings set once by the
 * constructor and read only through getters; because it is Serializable it can be put whole into
 * an Intent extra or a Bundle.
 */
package com.ixneza;

import java.io.Serializable;

/**
 * One trending image as the "trendingImages" cloud function lists it: the file's link, its
 * caption and its like count as text.
 */
public class TrendingImageID implements Serializable {

    private static final long serialVersionUID = 1L;
    private String link;
    private String caption;
    private String likes;

    public TrendingImageID(String link, String caption, String likes) {
        this.link = link;
        this.caption = caption;
        this.likes = likes;
    }

    public String getLink() {
        return link;
    }

    public String getCaption() {
        return caption;
    }

    public String getLikes() {
        return likes;
    }
}

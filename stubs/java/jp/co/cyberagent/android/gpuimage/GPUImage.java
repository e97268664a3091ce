/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage). The real library
 * renders through OpenGL ES 2, which Robolectric cannot provide, so this plain version only keeps
 * the image, filter and scale type the app sets and hands the loaded image back. It renders
 * nothing.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * This stub is built with no arguments; the library's GPUImage constructor takes a Context and
 * checks for OpenGL ES 2 support.
 */
public class GPUImage {

    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE;

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Returns a mutable copy of the loaded image, or null when no image is loaded. Nothing is
     * rendered here, so the filter is not burnt into the pixels.
     */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        Bitmap.Config config = image.getConfig() != null
                ? image.getConfig() : Bitmap.Config.ARGB_8888;
        return image.copy(config, true);
    }

    /** The bitmap as set, without copying; GPUImageView shows it. */
    Bitmap getImage() {
        return image;
    }
}

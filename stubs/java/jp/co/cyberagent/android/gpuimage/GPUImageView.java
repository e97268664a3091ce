/*
 * Stand-in for the GPUImage library's GPUImageView. The real view draws through OpenGL ES 2,
 * which Robolectric lacks; this one is a FrameLayout holding a plain ImageView that shows the
 * image of its GPUImage, without applying the filter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GPUImageView extends FrameLayout {

    private final GPUImage gpuImage = new GPUImage();
    private ImageView imageView;

    public GPUImageView(Context context) {
        super(context);
        init(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestRender();
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /**
     * Decodes the image behind a file:// or content:// uri through the ContentResolver and shows
     * it. A null uri or an unreadable image leaves the view without an image.
     */
    public void setImage(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            InputStream in = null;
            try {
                in = getContext().getContentResolver().openInputStream(uri);
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                bitmap = null;
            } catch (SecurityException e) {
                bitmap = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // nothing left to do with the stream
                    }
                }
            }
        }
        gpuImage.setImage(bitmap);
        requestRender();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        gpuImage.setScaleType(scaleType);
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
        requestRender();
    }

    /** Shows the current bitmap of the GPUImage again, with its scale type. */
    public void requestRender() {
        imageView.setScaleType(gpuImage.getScaleType() == GPUImage.ScaleType.CENTER_CROP
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // Shows the unfiltered bitmap in the plain ImageView, whereas the library's view asks its
        // OpenGL surface to draw the filtered image.
        imageView.setImageBitmap(gpuImage.getImage());
        imageView.invalidate();
    }
}

package com.ixneza;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

/**
 * Lets the user pick a GPUImage filter from a dialog, and maps a 0..100 seek bar position onto the
 * chosen filter's setting.
 */
public class GPUImageFilterTools {

    private static final String[] FILTER_NAMES = {
            "Contrast", "Brightness", "Saturation", "Sepia", "Grayscale"
    };

    /**
     * Shows a list of the filter names; tapping one hands a new instance of that filter to the
     * listener and closes the dialog.
     */
    public static void showDialog(final Context context,
                                  final OnGpuImageFilterChosenListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle)
                .setTitle("Choose a filter")
                .setItems(FILTER_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onGpuImageFilterChosenListener(createFilter(which));
                    }
                });
        builder.create().show();
    }

    /** A new filter for the position of its name in FILTER_NAMES. */
    private static GPUImageFilter createFilter(int which) {
        switch (which) {
            case 0:
                return new GPUImageContrastFilter();
            case 1:
                return new GPUImageBrightnessFilter();
            case 2:
                return new GPUImageSaturationFilter();
            case 3:
                return new GPUImageSepiaFilter();
            case 4:
                return new GPUImageGrayscaleFilter();
            default:
                throw new IllegalArgumentException("No filter at position " + which);
        }
    }

    public interface OnGpuImageFilterChosenListener {
        void onGpuImageFilterChosenListener(GPUImageFilter filter);
    }

    /**
     * Sets one filter's parameter from a percentage: contrast 0..2, brightness -1..1, saturation
     * 0..2 and sepia intensity 0..2. Grayscale and unknown filters have nothing to adjust.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public boolean canAdjust() {
            return filter instanceof GPUImageContrastFilter
                    || filter instanceof GPUImageBrightnessFilter
                    || filter instanceof GPUImageSaturationFilter
                    || filter instanceof GPUImageSepiaFilter;
        }

        public void adjust(int percentage) {
            if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0f, 2f));
            } else if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1f, 1f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0f, 2f));
            } else if (filter instanceof GPUImageSepiaFilter) {
                ((GPUImageSepiaFilter) filter).setIntensity(range(percentage, 0f, 2f));
            }
        }

        /** The value percentage/100 of the way from start to end, percentage held to 0..100. */
        private float range(int percentage, float start, float end) {
            int clamped = Math.max(0, Math.min(100, percentage));
            return start + (end - start) * clamped / 100f;
        }
    }
}

/*
 * Stand-in for the GPUImage library's GPUImageSaturationFilter: the real one is an OpenGL ES 2
 * shader, which Robolectric cannot run. This one only holds the saturation setting (default 1f).
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Only a no-argument constructor here; the library also offers one taking the starting saturation.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation = 1f;

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }
}

/*
 * Stand-in for the GPUImage library's GPUImageContrastFilter: the real one is an OpenGL ES 2
 * shader, which Robolectric cannot run. This one only holds the contrast setting (default 1.2f).
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Only a no-argument constructor here; the library also offers one taking the starting contrast.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast = 1.2f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getContrast() {
        return contrast;
    }
}

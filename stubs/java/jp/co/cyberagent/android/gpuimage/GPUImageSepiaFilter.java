/*
 * Stand-in for the GPUImage library's GPUImageSepiaFilter: the real one is an OpenGL ES 2 shader,
 * which Robolectric cannot run. This one only holds the intensity setting (default 1f).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {

    private float intensity = 1f;

    /**
     * Only stores the value; no shader uniform is set.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }
}

/*
 * Stand-in for the GPUImage library's GPUImageBrightnessFilter: the real one is an OpenGL ES 2
 * shader, which Robolectric cannot run. This one only holds the brightness setting (default 0f).
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Only a no-argument constructor here; the library also offers one taking the starting brightness.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness = 0f;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getBrightness() {
        return brightness;
    }
}

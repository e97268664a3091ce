/*
 * Stand-in for the GPUImage library's GPUImageGrayscaleFilter (the real one is an OpenGL ES 2
 * shader, which Robolectric cannot run). It has no setting; its type alone names the filter.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
}

/*
 * Stand-in for the GPUImage library's GPUImageFilter base class. The real filters are OpenGL ES 2
 * shaders, which Robolectric cannot run; here a filter only holds its settings.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Empty here; the library's base class carries the shader program and its drawing methods.
 */
public class GPUImageFilter {
}

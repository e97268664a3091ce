package android.app.wallpaper;

/**
 * Test host only: an empty stand-in for the SDK 36 class that Robolectric 4.18.1's
 * ShadowWallpaperManager names in its fields and methods. The SDK 35 android-all jar lacks it, so
 * without it WallpaperManager cannot even load under Robolectric (NoClassDefFoundError). Nothing
 * creates one on SDK 35.
 */
public final class WallpaperDescription {
}

/*
 * Placeholder for an Android 16 class, test class path only. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in its method signatures, and android-all 15 (SDK 35) lacks it, so
 * the shadow cannot load and WallpaperManager fails. Nothing on SDK 35 calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}

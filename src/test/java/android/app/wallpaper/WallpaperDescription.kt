package android.app.wallpaper

/**
 * Stand-in for an SDK 36 class that Robolectric's WallpaperManager shadow names; empty, as at SDK 35
 * nothing uses it.
 */
class WallpaperDescription

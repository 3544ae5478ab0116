// Stand-in for the maker's native face engine (closed library): the pixel layouts a frame comes in.
package com.zaldedor.sdk.imaging;

public enum ImageFormat {
    /** Camera preview bytes: the luma plane, then interleaved V/U at half resolution. */
    YUV_NV21,
    /** Four bytes a pixel in the order Bitmap.Config.ARGB_8888 keeps in memory: R, G, B, A. */
    ARGB_8888
}

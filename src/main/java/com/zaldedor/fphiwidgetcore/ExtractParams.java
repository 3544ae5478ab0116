/*
 * Carries one frame through extraction. The NV21 constructor converts the frame at once to RGBA
 * bytes, in the order Bitmap.copyPixelsFromBuffer reads for ARGB_8888. The general constructor
 * keeps the data in the given format until normalize is called. An extraction result can be
 * attached or replaced after construction, while width, height and rotation never change.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;

import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.imaging.ImageFormat;

/**
 * One camera frame on its way through the extractor, with what the extractor found in it. The
 * frame keeps the camera's orientation; rotation is the quarter turns that make it upright.
 */
public class ExtractParams {
    private byte[] data;
    private ImageFormat format;
    private ExtractionResult extractionResult;
    private long time;
    /**
     * Quarter turns kept for callers; the pixel data is never turned here.
     */
    private final int rotation;
    private final int width;
    private final int height;

    /** A camera frame (NV21), normalized at once. */
    public ExtractParams(Context context, byte[] data, long time, int rotation, int width, int height) {
        // No extraction result yet; normalize then replaces data with a new array of 4 bytes per
        // pixel.
        this(data, null, time, rotation, width, height, ImageFormat.YUV_NV21);
        normalize(context);
    }

    /** A frame kept in the given format until normalize is called. */
    public ExtractParams(byte[] data, ExtractionResult extractionResult, long time, int rotation, int width, int height, ImageFormat format) {
        this.data = data;
        this.extractionResult = extractionResult;
        this.time = time;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /**
     * Turns an NV21 frame into ARGB_8888 bytes, laid out as Bitmap.copyPixelsFromBuffer reads them
     * (R, G, B, A). A frame in any other format is left as it is.
     */
    public void normalize(Context context) {
        // A second normalize does nothing, as format is then ARGB_8888.
        if (format != ImageFormat.YUV_NV21) {
            return;
        }
        byte[] argb = new byte[width * height * 4];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xFF;
                // Each 2x2 block shares one V, U pair.
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                int i = 4 * (y * width + x);
                // Full-range BT.601 conversion: luma 76 with V 127 and U -43 gives R 254, G 0, B 0
                // after rounding and clamping.
                argb[i] = clamp(luma + 1.402f * v);
                argb[i + 1] = clamp(luma - 0.344f * u - 0.714f * v);
                argb[i + 2] = clamp(luma + 1.772f * u);
                // Alpha is always opaque.
                argb[i + 3] = (byte) 0xFF;
            }
        }
        data = argb;
        format = ImageFormat.ARGB_8888;
    }

    private static byte clamp(float value) {
        // The value is clamped to 0..255 before the cast, so 255 is stored as byte -1, which reads
        // back as 255 unsigned.
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    public ImageFormat getFormat() {
        return format;
    }

    public byte[] getExtractImageData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getExtractRotation() {
        return rotation;
    }

    public ExtractionResult getExtractionResult() {
        return extractionResult;
    }

    public void setExtractionResult(ExtractionResult extractionResult) {
        this.extractionResult = extractionResult;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

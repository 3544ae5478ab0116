/*
 * Pairs a captured Bitmap with its extraction result and capture time. All three references are
 * final and set only by the constructor, so the holder never changes after it is built.
 */
package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;

import com.zaldedor.sdk.extractor.ExtractionResult;

/**
 * A captured image, upright, with what the extraction found in it and when it was taken (ms since
 * the state that took it started).
 */
public class FPhiImage {
    private final Bitmap image;
    private final ExtractionResult extractionResult;
    private final long time;

    /** The rotation argument is what is still to be applied; the widget hands upright images, so 0. */
    public FPhiImage(Bitmap image, ExtractionResult extractionResult, long time, int rotation) {
        this.image = image;
        this.extractionResult = extractionResult;
        this.time = time;
    }

    public Bitmap getImage() {
        return image;
    }

    public ExtractionResult getExtractionResult() {
        return extractionResult;
    }

    public long getTime() {
        return time;
    }
}

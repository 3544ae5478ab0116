/*
 * Keeps the images of the last run in one eagerly created instance for the whole process, together
 * with a flag for logging images. Images are added one at a time during a run, and the best image
 * and its cropped form are set separately. Reset clears all three before a new run but leaves the
 * flag alone.
 */
package com.zaldedor.fphiwidgetcore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The images of the last widget run, kept for the whole process so that every WidgetResult sees
 * them, and the switch that says whether the run logs its images.
 */
public class WidgetPersistentData {
    private static final WidgetPersistentData instance = new WidgetPersistentData();

    /**
     * The list is wrapped as synchronized so images can be added from several threads. The
     * best-image fields are plain fields without that wrapping.
     */
    private final List<FPhiImage> images = Collections.synchronizedList(new ArrayList<FPhiImage>());
    private FPhiImage bestImage;
    private FPhiImage bestImageCropped;
    private boolean logImages;

    public static WidgetPersistentData getInstance() {
        return instance;
    }

    /** Forgets the images of the last run. The log-images switch stays as the caller set it. */
    public static void Reset() {
        instance.images.clear();
        instance.bestImage = null;
        instance.bestImageCropped = null;
    }

    /** The old name of logImages. */
    public void enableImages(boolean on) {
        logImages(on);
    }

    public void logImages(boolean on) {
        logImages = on;
    }

    public boolean isLogImages() {
        return logImages;
    }

    public void addImage(FPhiImage image) {
        images.add(image);
    }

    public List<FPhiImage> getImageList() {
        // This is the live shared list, not a copy. Anyone iterating over it must hold the list's
        // lock, as Collections.synchronizedList requires.
        return images;
    }

    public FPhiImage getBestImage() {
        return bestImage;
    }

    public void setBestImage(FPhiImage image) {
        bestImage = image;
    }

    public FPhiImage getBestImageCropped() {
        return bestImageCropped;
    }

    public void setBestImageCropped(FPhiImage image) {
        bestImageCropped = image;
    }
}

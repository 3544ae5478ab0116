/*
 * Holds the crop settings for captured images and carries them as a Parcelable; writeToParcel and
 * CREATOR must handle the same fields in the same order, float then int.
 */
package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the captured images are cropped: the face box is scaled by the crop percent (1.0 keeps it as
 * found), and crop debug also crops the logged images.
 */
public class ExtractionConfig implements Parcelable {
    /**
     * 1.0 unless set, or overwritten when read from a parcel.
     */
    private float cropImagePercent = 1.0f;
    private boolean cropImageDebug;

    public ExtractionConfig() {
    }

    public float getCropImagePercent() {
        return cropImagePercent;
    }

    public void setCropImagePercent(float cropImagePercent) {
        this.cropImagePercent = cropImagePercent;
    }

    public boolean getCropImageDebug() {
        return cropImageDebug;
    }

    public void setCropImageDebug(boolean cropImageDebug) {
        this.cropImageDebug = cropImageDebug;
    }

    public static final Creator<ExtractionConfig> CREATOR = new Creator<ExtractionConfig>() {
        public ExtractionConfig createFromParcel(Parcel in) {
            ExtractionConfig config = new ExtractionConfig();
            config.cropImagePercent = in.readFloat();
            // The boolean travels as an int, 1 for true; any other value reads back false.
            config.cropImageDebug = in.readInt() == 1;
            return config;
        }

        public ExtractionConfig[] newArray(int size) {
            return new ExtractionConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(cropImagePercent);
        dest.writeInt(cropImageDebug ? 1 : 0);
    }
}

/*
 * Holds the outcome of one capture run: the final and liveness diagnostics, the template bytes and
 * their scores, an error, QR text and statistics. It implements Parcelable, so it can be passed
 * between Android components. writeToParcel and CREATOR.createFromParcel must stay in step: each
 * optional field is written as a presence flag (1 or 0) followed by its payload, and is read back
 * in the same order. Images are not kept in the object: the image accessors go to the
 * WidgetPersistentData singleton, so every WidgetResult sees the same image set.
 */
package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;

import java.util.List;

public class WidgetResult implements Parcelable {
    private FinalDiagnostic finalDiagnostic;
    /**
     * template is cleared by the full constructor when liveness fails, while templateRaw is always
     * kept as given.
     */
    private byte[] template;
    private byte[] templateRaw;
    private TemplateInfo templateInfo;
    private LivenessDiagnostic livenessDiagnostic;
    private WidgetException exception;
    private String QRData;

    // Statistics data
    private int bestImageFacialScoreDiagnostic;
    private String statistics;

    public FinalDiagnostic getFinalDiagnostic() {
        return finalDiagnostic;
    }

    public byte[] getTemplate() {
        return template;
    }

    public byte[] getTemplateRaw() {
        return templateRaw;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public LivenessDiagnostic getLivenessDiagnostic() {
        return livenessDiagnostic;
    }

    public String getQRData() {
        return QRData;
    }

    public int getFacialScoreDiagnostic() {return bestImageFacialScoreDiagnostic;}

    public String getStatistics() { return  statistics;}

    /*
     * PARCELABLE INTERFACE
     */

    public static final Parcelable.Creator<WidgetResult> CREATOR
            = new Parcelable.Creator<WidgetResult>() {
        public WidgetResult[] newArray(int size) {
            return new WidgetResult[size];
        }

        // Reads fields in exactly the order writeToParcel writes them. A field whose flag is 0
        // stays at its default (null).
        public WidgetResult createFromParcel(Parcel in) {
            WidgetResult result = new WidgetResult();

            result.templateInfo = null;

            if (in.readInt() != 0) {
                // The explicit length is read first to size the array. readByteArray then fills
                // it, and it requires the array length to match the length writeByteArray stored,
                // so the stream carries the length twice.
                byte[] templateBytes = new byte[in.readInt()];
                in.readByteArray(templateBytes);

                result.template = templateBytes;
            }
            if (in.readInt() != 0) {
                byte[] templateRawBytes = new byte[in.readInt()];
                in.readByteArray(templateRawBytes);

                result.templateRaw = templateRawBytes;
            }
            if (in.readInt() != 0) {
                // Only these two floats are carried. The rebuilt TemplateInfo is a new object set
                // from them.
                float eyeGlassesScore = in.readFloat();
                float templateScore = in.readFloat();
                result.templateInfo = new TemplateInfo();
                result.templateInfo.setEyeGlassesScore(eyeGlassesScore);
                result.templateInfo.setTemplateScore(templateScore);
            }
            if (in.readInt() != 0) {
                // Enums cross the parcel as int codes, through getValue on write and getEnum on
                // read.
                result.finalDiagnostic = FinalDiagnostic.getEnum(in.readInt());
            }
            if (in.readInt() != 0) {
                result.livenessDiagnostic = LivenessDiagnostic.getEnum(in.readInt());
            }
            if (in.readInt() != 0) {
                // WidgetException's class loader is passed so the nested Parcelable can be
                // instantiated.
                result.exception = in.readParcelable(WidgetException.class.getClassLoader());
            }
            if (in.readInt() != 0) {
                result.QRData = in.readString();
            }

            // Statistics
            result.bestImageFacialScoreDiagnostic = in.readInt();
            result.statistics = in.readString();

            return result;
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flag is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag-and-payload block here must match a read block in createFromParcel, in the
        // same position.
        if (template != null) {
            dest.writeInt(1);
            dest.writeInt(template.length);
            dest.writeByteArray(template);
        } else {
            dest.writeInt(0);
        }
        if (templateRaw != null) {
            dest.writeInt(1);
            dest.writeInt(templateRaw.length);
            dest.writeByteArray(templateRaw);
        } else {
            dest.writeInt(0);
        }
        if (templateInfo != null) {
            dest.writeInt(1);
            dest.writeFloat(templateInfo.getEyeGlassesScore());
            dest.writeFloat(templateInfo.getTemplateScore());
        } else {
            dest.writeInt(0);
        }
        if (finalDiagnostic != null) {
            dest.writeInt(1);
            dest.writeInt(FinalDiagnostic.getValue(finalDiagnostic));
        } else {
            dest.writeInt(0);
        }
        if (livenessDiagnostic != null) {
            dest.writeInt(1);
            dest.writeInt(LivenessDiagnostic.getValue(livenessDiagnostic));
        } else {
            dest.writeInt(0);
        }
        if (exception != null) {
            dest.writeInt(1);
            dest.writeParcelable(exception, flags);
        } else {
            dest.writeInt(0);
        }
        if (QRData != null) {
            dest.writeInt(1);
            dest.writeString(QRData);
        } else {
            dest.writeInt(0);
        }
        // Written unconditionally, matching the unflagged reads at the end of createFromParcel.
        dest.writeInt(bestImageFacialScoreDiagnostic);
        dest.writeString(statistics);
    }

    /**
     * Used by CREATOR, which then fills the fields directly.
     */
    public WidgetResult() {

    }

    /**
     * An error-only result: every other field stays null or 0.
     */
    public WidgetResult(WidgetException e) {
        exception = e;
    }

    public WidgetResult(FinalDiagnostic finalDiagnostic,
                        byte[] template,
                        byte[] templateRaw,
                        TemplateInfo templateInfo,
                        LivenessDiagnostic livenessDiagnostic,
                        String QRData,
                        int bestImageFacialScoreDiagnostic,
                        String statistics) {
        this.finalDiagnostic = finalDiagnostic;
        this.template = template;
        this.templateRaw = templateRaw;
        this.templateInfo = templateInfo;
        this.livenessDiagnostic = livenessDiagnostic;

        // A null liveness diagnostic keeps the template. Any value other than LivenessDetected
        // drops template and templateInfo but keeps templateRaw. For example, a failed liveness
        // check yields a result with only the raw template.
        if(livenessDiagnostic != null && livenessDiagnostic != LivenessDiagnostic.LivenessDetected) {
            this.template = null;
            this.templateInfo = null;
        }

        this.QRData = QRData;
        this.bestImageFacialScoreDiagnostic = bestImageFacialScoreDiagnostic;
        this.statistics = statistics;
    }

    /*
     * ACCESS TO IMAGES
     */

    public void addImage(FPhiImage image) {
        // Stored in the process-wide singleton, not in this object, so images are not parcelled
        // and are shared by all results.
        WidgetPersistentData.getInstance().addImage(image);
    }

    public void setBestImage(FPhiImage image) {
        WidgetPersistentData.getInstance().setBestImage(image);
    }

    /**
     * Returns whatever list the singleton currently holds.
     */
    public List<FPhiImage> getImages() {
        return WidgetPersistentData.getInstance().getImageList();
    }

    public FPhiImage getBestImage() {
        return WidgetPersistentData.getInstance().getBestImage();
    }

    public FPhiImage getBestImageCropped() {
        return WidgetPersistentData.getInstance().getBestImageCropped();
    }

    public WidgetException getException() {
        return exception;
    }

    public void setException(WidgetException exception) {
        this.exception = exception;
    }
}

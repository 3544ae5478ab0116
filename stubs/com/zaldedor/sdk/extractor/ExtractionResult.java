// Stand-in for the maker's native face engine (closed library): what the engine found in one frame.
// A result made with new ExtractionResult() carries neutral values: no face, nothing rated.
package com.zaldedor.sdk.extractor;

import android.graphics.Point;
import android.graphics.Rect;

public class ExtractionResult {
    SampleDiagnostic sampleDiagnostic = SampleDiagnostic.NotRated;
    FinalDiagnostic finalDiagnostic = FinalDiagnostic.NotRated;
    boolean faceAvailable;
    Rect face = new Rect();
    Point leftEye = new Point();
    Point rightEye = new Point();
    int validPatterns;
    int faceStabilizedStatus;
    int facialScore;
    private byte[] template;
    private byte[] templateRaw;
    private TemplateInfo templateInfo;

    public SampleDiagnostic getSampleDiagnostic() {
        return sampleDiagnostic;
    }

    public FinalDiagnostic getFinalDiagnostic() {
        return finalDiagnostic;
    }

    public boolean getFaceAvailable() {
        return faceAvailable;
    }

    /** The face box, in the coordinates of the frame as it was handed in (not rotated). */
    public Rect getFace() {
        return face;
    }

    public Point getLeftEye() {
        return leftEye;
    }

    public Point getRightEye() {
        return rightEye;
    }

    public int getValidPatterns() {
        return validPatterns;
    }

    /** The engine only sees frontal faces. */
    public float getPitch() {
        return 0f;
    }

    public float getYaw() {
        return 0f;
    }

    public int getFaceStabilizedStatus() {
        return faceStabilizedStatus;
    }

    /** Share of the frame the face covers, in percent. */
    public int getFacialScoreDiagnostic() {
        return facialScore;
    }

    /** A move attempt is judged on no image here, so the first one stands for it. */
    public int getLivenessImageIndex() {
        return 0;
    }

    public byte[] getTemplate() throws ExtractorException {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public byte[] getTemplateRaw() {
        return templateRaw;
    }

    public void setTemplateRaw(byte[] templateRaw) {
        this.templateRaw = templateRaw;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public void setTemplateInfo(TemplateInfo templateInfo) {
        this.templateInfo = templateInfo;
    }
}

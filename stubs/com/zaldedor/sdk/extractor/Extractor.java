// Stand-in for the maker's native face engine (closed library). It finds a face as the bounding box
// of the bright pixels of a frame and builds templates as a small grid of that face's luma.
package com.zaldedor.sdk.extractor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;

public class Extractor {
    private static final int BRIGHT_LUMA = 128;
    /** Frames the face box must keep still before stabilization reports it stabilized. */
    private static final int STILL_FRAMES = 3;

    /** Stabilization statuses: 1 stabilized, 2 still settling, 3 moved, 4 too far, 5 too close. */
    private static final int STABILIZED = 1, SETTLING = 2, MOVED = 3, TOO_FAR = 4, TOO_CLOSE = 5;

    private ExtractionOptions options = new ExtractionOptions();
    private Rect stillFace;
    private int stillFrames;

    public byte[] tokenize(byte[] jpeg) throws ExtractorException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            throw new ExtractorException("The data is no image");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] luma = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            luma[i] = luma((pixels[i] >> 16) & 0xFF, (pixels[i] >> 8) & 0xFF, pixels[i] & 0xFF);
        }
        Rect face = findFace(luma, width, height);
        if (face == null) {
            throw new ExtractorException("No face found");
        }
        return grid(luma, width, face, 16);
    }

    public ExtractionResult[] detect(ImageFormat format, byte[] data, int width, int height, int rotation) throws ExtractorException, ImagingException {
        ExtractionResult result = analyze(format, data, width, height);
        return result.faceAvailable ? new ExtractionResult[]{result} : new ExtractionResult[0];
    }

    public void initStreamExtractionSmart(ExtractionOptions options) throws ExtractorException {
        this.options = options;
    }

    public ExtractionResult extractNextSmart(ImageFormat format, byte[] data, int width, int height, int rotation) throws ExtractorException, ImagingException {
        return analyze(format, data, width, height);
    }

    public void stopStreamExtraction() throws ExtractorException {
        options = new ExtractionOptions();
    }

    public void initLivenessHMCCStabilization(ExtractionOptions options) {
        this.options = options;
        stillFace = null;
        stillFrames = 0;
    }

    public ExtractionResult nextLivenessHMCCStabilization(ImageFormat format, byte[] data, int width, int height, int rotation, int timeMillis) throws ExtractorException, ImagingException {
        ExtractionResult result = analyze(format, data, width, height);
        if (!result.faceAvailable) {
            stillFace = null;
            stillFrames = 0;
            return result;
        }
        boolean still = stillFace != null && moved(stillFace, result.face) <= width / 50;
        stillFrames = still ? stillFrames + 1 : 1;
        if (result.sampleDiagnostic == SampleDiagnostic.FaceTooFar) {
            result.faceStabilizedStatus = TOO_FAR;
        } else if (result.sampleDiagnostic == SampleDiagnostic.FaceTooClose) {
            result.faceStabilizedStatus = TOO_CLOSE;
        } else if (stillFrames >= STILL_FRAMES) {
            result.faceStabilizedStatus = STABILIZED;
        } else {
            result.faceStabilizedStatus = stillFace == null || still ? SETTLING : MOVED;
        }
        stillFace = result.face;
        return result;
    }

    private ExtractionResult analyze(ImageFormat format, byte[] data, int width, int height) throws ImagingException {
        int[] luma = new int[width * height];
        if (format == ImageFormat.YUV_NV21 && data.length >= luma.length) {
            for (int i = 0; i < luma.length; i++) {
                luma[i] = data[i] & 0xFF;
            }
        } else if (format == ImageFormat.ARGB_8888 && data.length >= luma.length * 4) {
            for (int i = 0; i < luma.length; i++) {
                luma[i] = luma(data[4 * i] & 0xFF, data[4 * i + 1] & 0xFF, data[4 * i + 2] & 0xFF);
            }
        } else {
            throw new ImagingException("A " + width + "x" + height + " " + format + " frame needs more than " + data.length + " bytes");
        }

        ExtractionResult result = new ExtractionResult();
        Rect face = findFace(luma, width, height);
        if (face == null) {
            result.sampleDiagnostic = SampleDiagnostic.FaceNotFound;
            return result;
        }
        result.faceAvailable = true;
        result.face = face;
        result.leftEye.set(face.left + face.width() / 3, face.top + face.height() * 2 / 5);
        result.rightEye.set(face.left + face.width() * 2 / 3, face.top + face.height() * 2 / 5);
        result.facialScore = (int) (100L * face.width() * face.height() / luma.length);
        if (face.width() < width / 5) {
            result.sampleDiagnostic = SampleDiagnostic.FaceTooFar;
        } else if (face.width() > width * 4 / 5) {
            result.sampleDiagnostic = SampleDiagnostic.FaceTooClose;
        } else {
            result.sampleDiagnostic = SampleDiagnostic.Ok;
            result.finalDiagnostic = FinalDiagnostic.TemplateValid;
            result.validPatterns = 1;
        }

        byte[] raw = grid(luma, width, face, options.templateRawOptimized ? 8 : 16);
        byte[] template = new byte[options.userTags.length + raw.length];
        System.arraycopy(options.userTags, 0, template, 0, options.userTags.length);
        System.arraycopy(raw, 0, template, options.userTags.length, raw.length);
        result.setTemplateRaw(raw);
        result.setTemplate(template);
        TemplateInfo info = new TemplateInfo();
        info.setTemplateScore(result.facialScore / 100f);
        result.setTemplateInfo(info);
        return result;
    }

    private static int luma(int r, int g, int b) {
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    /** The bounding box of the bright pixels, or null when there are none. */
    private static Rect findFace(int[] luma, int width, int height) {
        Rect box = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (luma[y * width + x] >= BRIGHT_LUMA) {
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return box;
    }

    /** The luma at the centre of each cell of a size x size grid laid over the face. */
    private static byte[] grid(int[] luma, int width, Rect face, int size) {
        byte[] cells = new byte[size * size];
        for (int gy = 0; gy < size; gy++) {
            for (int gx = 0; gx < size; gx++) {
                int x = face.left + (2 * gx + 1) * face.width() / (2 * size);
                int y = face.top + (2 * gy + 1) * face.height() / (2 * size);
                cells[gy * size + gx] = (byte) luma[y * width + x];
            }
        }
        return cells;
    }

    private static int moved(Rect a, Rect b) {
        return Math.max(Math.max(Math.abs(a.left - b.left), Math.abs(a.top - b.top)),
                Math.max(Math.abs(a.right - b.right), Math.abs(a.bottom - b.bottom)));
    }
}

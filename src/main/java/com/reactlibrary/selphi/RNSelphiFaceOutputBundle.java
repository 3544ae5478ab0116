/*
 * Serializes a WidgetResult into the JSON string the promise carries. A failed run yields only
 * errorType and errorMessage. A finished run yields diagnostics, scores, QR data, statistics,
 * Base64 templates and Base64 JPEG images. Absent values leave their keys out, since
 * JSONObject.put with a null value removes the key.
 */
package com.reactlibrary.selphi;

import android.graphics.Bitmap;

import com.zaldedor.fphiwidgetcore.FPhiImage;
import com.zaldedor.fphiwidgetcore.WidgetException;
import com.zaldedor.fphiwidgetcore.WidgetResult;
import com.zaldedor.sdk.extractor.TemplateInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * The widget's result as the JSON text the promise hands to JavaScript: the error when the run
 * failed, else what it captured, with templates and images in Base64 and images as JPEG.
 */
public class RNSelphiFaceOutputBundle {
    private final WidgetResult result;
    /**
     * A fraction from 0 to 1, multiplied by 100 and truncated for Bitmap.compress: 0.805 gives 80.
     */
    private final float jpgQuality;

    /** jpgQuality is a fraction: 0.8 gives JPEG quality 80. */
    public RNSelphiFaceOutputBundle(WidgetResult result, float jpgQuality) {
        this.result = result;
        this.jpgQuality = jpgQuality;
    }

    public String ReturnOutputJSON() throws JSONException {
        JSONObject json = new JSONObject();
        WidgetException exception = result.getException();
        // A failed run returns before any capture data is read.
        if (exception != null) {
            json.put("errorType", exception.getExceptionType().name());
            json.put("errorMessage", exception.getMessage());
            return json.toString();
        }
        // Enums are written by name; a null diagnostic stays null, so its key is absent.
        json.put("finalDiagnostic", result.getFinalDiagnostic() == null ? null : result.getFinalDiagnostic().name());
        json.put("livenessDiagnostic", result.getLivenessDiagnostic() == null ? null : result.getLivenessDiagnostic().name());
        TemplateInfo templateInfo = result.getTemplateInfo();
        // Scores appear only when the result carries template info.
        if (templateInfo != null) {
            json.put("eyeGlassesScore", templateInfo.getEyeGlassesScore());
            json.put("templateScore", templateInfo.getTemplateScore());
        }
        json.put("facialScoreDiagnostic", result.getFacialScoreDiagnostic());
        json.put("qrData", result.getQRData());
        json.put("statistics", result.getStatistics());
        json.put("template", base64(result.getTemplate()));
        json.put("templateRaw", base64(result.getTemplateRaw()));
        json.put("bestImage", jpeg(result.getBestImage()));
        json.put("bestImageCropped", jpeg(result.getBestImageCropped()));
        JSONArray images = new JSONArray();
        // The images array keeps the result's order.
        for (FPhiImage image : result.getImages()) {
            images.put(jpeg(image));
        }
        json.put("images", images);
        return json.toString();
    }

    private static String base64(byte[] data) {
        // Null stays null so the key is dropped.
        return data == null ? null : RNSelphiFaceImageUtils.toBase64(data);
    }

    private String jpeg(FPhiImage image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG bytes go through the same Base64 helper as the templates.
        image.getImage().compress(Bitmap.CompressFormat.JPEG, (int) (jpgQuality * 100), stream);
        return RNSelphiFaceImageUtils.toBase64(stream.toByteArray());
    }
}

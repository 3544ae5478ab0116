/*
 * Holds the settings for a widget capture session and moves them between Android components as a
 * Parcelable. Most settings are plain fields, while the resources path, locale, fullscreen flag
 * and any caller-defined keys share one string map that travels as a unit. writeToParcel and
 * CREATOR.createFromParcel must handle values in exactly the same order and encoding, so any field
 * added to one must be added to the other at the same position. Image logging is kept in the
 * shared WidgetPersistentData instance rather than here, so it is not parceled. Static helpers
 * turn an image into a raw template through Extractor.
 */
package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class WidgetConfiguration implements Parcelable {

    /**
     * Starting value for jpgQuality in every constructor; the bitmap helper below does not use it.
     */
    private static final float defaultJPGQuality = 0.92f;

    private WidgetMode mode;
    private WidgetLivenessMode liveness;
    private boolean stabilizationMode;
    private boolean flag_qr;
    private boolean flag_tutorial;
    /**
     * Holds exactly 4 bytes for the life of the object; constructors and setUserTags copy into it
     * rather than replacing it, which the parcel reader depends on.
     */
    private byte[] userTags = new byte[4];
    private boolean cameraPreferred = true;
    private Point cameraPreviewSize = null;
    private float sceneTimeout = 0;

    private ExtractionConfig extractionConfig;
    private boolean debug;
    private String IFPhiWidgetQR_classname;
    /**
     * Shared key/value store behind the resources path, locale, fullscreen and setParam; every
     * entry is parceled as a string pair.
     */
    private HashMap<String, String> parameters;
    private float jpgQuality;
    private boolean templateRawOptimized;
    private String IFPhiWidgetEventListener_classname;
    private String videoFilename;


    // Constructor for passive liveness
    @Deprecated
    private WidgetConfiguration(WidgetMode mode) {
        this.mode = mode;
        this.liveness = WidgetLivenessMode.LIVENESS_PASSIVE;

        stabilizationMode = false;
        flag_qr = false;
        flag_tutorial = false;

        for (int i = 0; i < userTags.length; i++) {
            userTags[i] = 0;
        }
        debug = false;

        IFPhiWidgetQR_classname = "";

        this.extractionConfig = new ExtractionConfig();

        parameters = new HashMap<>();

        jpgQuality = defaultJPGQuality;
        templateRawOptimized = true;

        IFPhiWidgetEventListener_classname = "";
        videoFilename = "";
    }

    // Constructor with a given liveness mode, QR flag and user tags
    @Deprecated
    private WidgetConfiguration(WidgetMode mode, WidgetLivenessMode liveness, boolean flag_qr, byte[] tags) {
        this.mode = mode;
        this.liveness = liveness;

        stabilizationMode = false;

        this.flag_qr = flag_qr;
        flag_tutorial = false;

        // Copies at most 4 bytes: a 6-byte tags array loses its last 2, and a 2-byte one fills
        // slots 0-1 and leaves slots 2-3 at 0.
        System.arraycopy(tags, 0, userTags, 0, Math.min(userTags.length, tags.length));
        debug = false;

        IFPhiWidgetQR_classname = "";

        this.extractionConfig = new ExtractionConfig();

        parameters = new HashMap<>();

        jpgQuality = defaultJPGQuality;
        templateRawOptimized = true;

        IFPhiWidgetEventListener_classname = "";
        videoFilename = "";
    }

    @Deprecated
    // Constructor to create Widget with particular resources
    public WidgetConfiguration(WidgetMode mode, String resourcesPath) {
        this.mode = mode;
        liveness = WidgetLivenessMode.LIVENESS_PASSIVE;

        stabilizationMode = false;
        flag_qr = false;
        flag_tutorial = false;

        for (int i = 0; i < userTags.length; i++) {
            userTags[i] = 0;
        }
        debug = false;

        IFPhiWidgetQR_classname = "";

        this.extractionConfig = new ExtractionConfig();

        parameters = new HashMap<>();
        // Must run after the map is created above, because the path is stored as a map entry.
        setResourcesPath(resourcesPath);

        jpgQuality = defaultJPGQuality;
        templateRawOptimized = true;

        IFPhiWidgetEventListener_classname = "";
        videoFilename = "";
    }

    public static final Creator<WidgetConfiguration> CREATOR
            = new Creator<WidgetConfiguration>() {
        public WidgetConfiguration[] newArray(int size) {
            return new WidgetConfiguration[size];
        }

        public WidgetConfiguration createFromParcel(Parcel in) {
            // The default constructor supplies the empty parameter map and the 4-byte tag array
            // that the reads below fill.
            WidgetConfiguration config = new WidgetConfiguration();
            // Enums are sent as ordinals, not getValue(), so reordering WidgetMode or
            // WidgetLivenessMode constants changes what an already-written parcel decodes to.
            config.mode = WidgetMode.values()[in.readInt()];

            // A 1/0 presence marker; the x and y ints follow only when it is nonzero, and
            // otherwise the preview size stays null.
            int tmp = in.readInt();
            if (tmp != 0)
                config.cameraPreviewSize = new Point(in.readInt(),in.readInt());

            config.cameraPreferred = in.readInt() == 1;
            config.liveness = WidgetLivenessMode.values()[in.readInt()];
            config.stabilizationMode = in.readInt() == 1;
            config.flag_qr = in.readInt() == 1;
            config.flag_tutorial = in.readInt() == 1;
            // Reads into the existing array, so the written array's length must match its 4 bytes.
            in.readByteArray(config.userTags);
            config.debug = in.readInt() == 1;

            // ExtractionConfig data
            config.extractionConfig = in.readParcelable(ExtractionConfig.class.getClassLoader());

            // Entry count followed by that many key/value string pairs, rebuilt into the fresh
            // map.
            tmp = in.readInt();
            for (int i = 0; i < tmp; i++)
                config.parameters.put(in.readString(),in.readString());

            // Others
            config.sceneTimeout = in.readFloat();
            config.IFPhiWidgetQR_classname = in.readString();
            config.jpgQuality = in.readFloat();
            config.templateRawOptimized = in.readInt() == 1;
            config.IFPhiWidgetEventListener_classname = in.readString();
            config.videoFilename = in.readString();

            return config;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here mirrors createFromParcel step for step; a mismatch shifts every
        // later read onto the wrong value.
        dest.writeInt(mode.ordinal());

        // Null is encoded as 0 with no coordinates, so a size of (0,0) still round-trips because
        // the marker is 1.
        dest.writeInt(cameraPreviewSize != null ? 1 : 0);
        if(cameraPreviewSize != null)
        {
            dest.writeInt(cameraPreviewSize.x);
            dest.writeInt(cameraPreviewSize.y);
        }

        dest.writeInt(cameraPreferred? 1 : 0);
        dest.writeInt(liveness.ordinal());
        dest.writeInt(stabilizationMode ? 1 : 0);
        dest.writeInt(flag_qr ? 1 : 0);
        dest.writeInt(flag_tutorial ? 1 : 0);
        dest.writeByteArray(userTags);
        dest.writeInt(debug ? 1 : 0);

        // ExtractionConfig data
        dest.writeParcelable(extractionConfig, flags);

        // HashMap iteration order is arbitrary, but the reader only puts entries back into a map,
        // so the order does not matter.
        dest.writeInt(parameters.size());
        for (String key : parameters.keySet()) {
            dest.writeString(key);
            dest.writeString(parameters.get(key));
        }

        // Others
        dest.writeFloat(sceneTimeout);
        dest.writeString(IFPhiWidgetQR_classname);
        dest.writeFloat(jpgQuality);
        dest.writeInt(templateRawOptimized ? 1 : 0);
        dest.writeString(IFPhiWidgetEventListener_classname);
        dest.writeString(videoFilename);
    }

    /**
     * Returns null instead of throwing when the Extractor fails, so callers must check the result.
     */
    public static byte[] generateTemplateRawFromByteArray(byte[] imageBinaryData) {
        byte[] templateRaw = null;
        try {
            Extractor extractor = new Extractor();
            templateRaw = extractor.tokenize(imageBinaryData);
        }catch (ExtractorException exc){
            exc.printStackTrace();
        }
        return templateRaw;
    }

    public static byte[] generateTemplateRawFromBitmap(Bitmap imageBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Always compresses at quality 95, independent of the configured jpgQuality, before
        // passing the bytes to the byte-array helper.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        byte[] byteArray = stream.toByteArray();
        return generateTemplateRawFromByteArray(byteArray);
    }


    public Point getCameraPreviewSize() {
        return cameraPreviewSize;
    }

    public void setCameraPreviewSize(Point size) {
        cameraPreviewSize = size;
    }

    public boolean getPreferredCamera(){
        return cameraPreferred;
    }


    // Constructor to create Widget
    public WidgetConfiguration() {
        // Defaults are Authenticate mode, passive liveness, all flags off, zeroed tags, front
        // camera preferred, no preview size, scene timeout 0 and empty class names.
        mode = WidgetMode.Authenticate;
        liveness = WidgetLivenessMode.LIVENESS_PASSIVE;

        stabilizationMode = false;
        flag_qr = false;
        flag_tutorial = false;

        for (int i = 0; i < userTags.length; i++) {
            userTags[i] = 0;
        }
        debug = false;

        IFPhiWidgetQR_classname = "";

        this.extractionConfig = new ExtractionConfig();

        parameters = new HashMap<>();

        jpgQuality = defaultJPGQuality;
        templateRawOptimized = true;

        IFPhiWidgetEventListener_classname = "";
        videoFilename = "";
    }

    public void setFrontFacingCameraAsPreferred() {
        // cameraPreferred true means front-facing and false means back-facing; getPreferredCamera
        // returns this boolean as is.
        cameraPreferred = true;
    }
    public void setBackFacingCameraAsPreferred() {
        cameraPreferred = false;
    }

    public WidgetMode getMode() {
        return this.mode;
    }

    @Deprecated
    public void setMode(WidgetMode mode) {
        this.mode = mode;
    }

    public WidgetLivenessMode getLivenessMode() {
        return liveness;
    }

    public void setLivenessMode(WidgetLivenessMode liveness) {
        this.liveness = liveness;
    }

    public boolean getStabilizationMode() {
        return stabilizationMode;
    }

    public boolean getQRFlag() {
        return flag_qr;
    }

    public boolean getTutorialFlag() {return flag_tutorial;}

    public void setStabilizationMode(boolean stabilizationMode) {
        this.stabilizationMode = stabilizationMode;
    }

    public void setQRFlag(boolean flag_qr) {
        this.flag_qr = flag_qr;
    }

    public void setTutorialFlag(boolean flag_tutorial) {
        this.flag_tutorial = flag_tutorial;
    }

    public byte[] getUserTags() {
        // Returns the internal array itself, so writes to the result change this configuration.
        return userTags;
    }

    public void setUserTags(byte[] userTags) {
        // Same truncating copy as the tag constructor: only the first min(4, length) bytes are
        // overwritten.
        System.arraycopy(userTags, 0, this.userTags, 0, Math.min(this.userTags.length, userTags.length));
    }

    public String getResourcesPath() {
        // Read from the parameter map, so a setParam call with this key replaces the value too.
        return parameters.get("ResourcesBundlePath");
    }

    public void setResourcesPath(String resourcesPath) {
        parameters.put("ResourcesBundlePath", resourcesPath);
    }

    public String getLocale() {
        return parameters.get("Locale");
    }

    public void setLocale(String locale) {
        parameters.put("Locale", locale);
    }

    public boolean getFullscreen() {
        String temp = parameters.get("Fullscreen");
        // Only the exact string "true" counts; a missing key or any other text yields false.
        return temp != null && temp.equals("true");
    }

    public void setFullscreen(boolean fullscreen) {
        parameters.put("Fullscreen", fullscreen ? "true" : "false");
    }

    public ExtractionConfig getExtractionConfig() {
        return extractionConfig;
    }

    private void setExtractionConfig(ExtractionConfig extractionConfig) {
        this.extractionConfig = extractionConfig;
    }

    public boolean getDebug() { return debug; }
    public void setDebug(boolean on) { this.debug = on; }


    @Deprecated
    public void enableImages(boolean on) { WidgetPersistentData.getInstance().enableImages(on); } // Deprecated!!!!

    /**
     * The setting lives in the singleton, so it is neither parceled nor isolated per
     * configuration.
     */
    public void logImages(boolean on) { WidgetPersistentData.getInstance().logImages(on); }
    public boolean isLogImages() { return WidgetPersistentData.getInstance().isLogImages(); }


    /**
     * Reusing a key such as "Locale" or "Fullscreen" overwrites the value that the typed accessors
     * read.
     */
    public void setParam(String key, String param_value) { parameters.put(key, param_value); }
    public String getParam(String key) {
        return parameters.get(key);
    }

    public float getSceneTimeout()  { return sceneTimeout; }
    public void setSceneTimeout(float timeout) { this.sceneTimeout = timeout; }

    public String getIFPhiWidgetQR_classname() {
        return IFPhiWidgetQR_classname;
    }
    public void setIFPhiWidgetQR_classname(String classname) {
        IFPhiWidgetQR_classname = classname;
    }

    public float getJPGQuality() {
        return jpgQuality;
    }
    public void setJPGQuality(float jpgQ) {
        jpgQuality = jpgQ;
    }

    public boolean isTemplateRawOptimized() {
        return templateRawOptimized;
    }
    public void setTemplateRawOptimized(boolean val) {
        templateRawOptimized = val;
    }

    public String getIFPhiWidgetEventListener_classname() {
        return IFPhiWidgetEventListener_classname;
    }
    public void setIFPhiWidgetEventListener_classname(String classname) {
        IFPhiWidgetEventListener_classname = classname;
    }

    public String getVideoFilename() { return videoFilename; }
    public void setVideoFilename(String filename) { this.videoFilename = filename; }
}

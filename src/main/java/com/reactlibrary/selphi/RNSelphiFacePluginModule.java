/*
 * Bridges JavaScript calls to a native face-capture widget and to template generation, and returns
 * results to JavaScript through promises. startExtraction turns a mode and an options map into a
 * WidgetConfiguration. It then starts the widget activity for a result. The registered activity
 * listener receives the result, converts it to JSON and resolves the stored promise.
 * generateTemplateRaw works synchronously and settles its promise before returning. Both entry
 * points store their promise in the same field, which the listener later settles.
 */
package com.reactlibrary.selphi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetLivenessMode;
import com.zaldedor.fphiwidgetcore.WidgetMode;
import com.zaldedor.fphiwidgetcore.WidgetResult;
import com.zaldedor.selphi.Widget;

import org.json.JSONException;
import org.json.JSONObject;

public class RNSelphiFacePluginModule extends ReactContextBaseJavaModule{

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell this module's
     * widget results apart from those of other activities.
     */
    private final static int SELPHI_FACE_PLUGIN_OPERATION_REGISTER = 19100;
    private final static int SELPHI_FACE_PLUGIN_OPERATION_AUTHENTICATE = 19101;

    private final ReactApplicationContext reactContext;
    /**
     * Promise of the most recent call; each entry point overwrites it, so a widget result settles
     * whichever promise was stored last.
     */
    private Promise mResultPromise;

    /**
     * JPEG quality passed to the output bundle; set by the jpgQuality option and kept across later
     * calls that omit it.
     */
    private float _jpgQuality = 0.8f;

    private static final String JSON_ERROR = "8200";
    private static final String GENERIC_ERROR = "8201";
    private static final String NATIVE_ERROR = "8202";
    private static final String NATIVE_RESULT_ERROR = "8203";

    private static final String REGISTER = "Register";
    private static final String AUTHENTICATE = "Authenticate";

    public RNSelphiFacePluginModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Without this registration the listener would never receive the widget's activity result,
        // and the extraction promise would stay pending.
        this.reactContext.addActivityEventListener(mActivityEventListener);
    }


    /**
     * startExtraction
     *
     * UC Native call
     * 
     * @param mode: widget mode: Register, Authenticate
     * @param template: widget resources file name, without the .zip extension
     * @param options
     * @param promise : promise response
     */
    @ReactMethod
    public void startExtraction(String mode, String template, ReadableMap options, Promise promise) {

        try {
            // Stored before any work so the catch below, launchActivityUC and the later activity
            // callback can all settle it.
            mResultPromise = promise;
            // toHashMap turns the bridge map into a Java Map, which JSONObject wraps so the
            // has/opt lookups below work; for example {debug: true} makes has("debug") true.
            configureUCMode(mode, template, new JSONObject(options.toHashMap()));
        } catch (Exception e) {
            mResultPromise.reject(NATIVE_RESULT_ERROR, e.getMessage());
        }
    }


    /**
     * generateTemplateRaw
     *
     * Native call
     *
     * @param image: base64 image
     * @param promise : promise response
     */
    @ReactMethod
    public void generateTemplateRaw(String image, Promise promise) {

        try {
            mResultPromise = promise;
            // Decodes the base64 image to a bitmap, derives the raw template bytes from it and
            // re-encodes them as base64; any failure along the way rejects the promise.
            Bitmap bitmap = RNSelphiFaceImageUtils.toBitmap(image);
            byte[] template = WidgetConfiguration.generateTemplateRawFromBitmap(bitmap);
            mResultPromise.resolve(RNSelphiFaceImageUtils.toBase64(template));
        } catch (Exception e) {
            mResultPromise.reject(NATIVE_RESULT_ERROR, e.getMessage());
        }
    }

    /**
     * configureUCMode
     * @param mode
     * @param template
     * @param configOptions
     * @throws Exception
     */
    private void configureUCMode(String mode, String template, JSONObject configOptions) throws Exception {
        // Matching is case-sensitive. A mode other than these two starts no activity and rejects
        // the promise.
        if (mode.equals(REGISTER)) {
            // The resource name gets the extension appended, so a template argument of "widget"
            // loads "widget.zip".
            WidgetConfiguration config = new WidgetConfiguration(WidgetMode.Register, template + ".zip");
            launchActivityUC(getUCConfiguration(config, configOptions), SELPHI_FACE_PLUGIN_OPERATION_REGISTER);
        } else if (mode.equals(AUTHENTICATE)) {
            WidgetConfiguration config = new WidgetConfiguration(WidgetMode.Authenticate, template + ".zip");
            launchActivityUC(getUCConfiguration(config, configOptions), SELPHI_FACE_PLUGIN_OPERATION_AUTHENTICATE);
        } else {
            throw new IllegalArgumentException("Unknown mode " + mode);
        }
    }

    /**
     * getUCConfiguration
     *
     * @param config : WidgetConfiguration to build
     * @param options
     * @return WidgetConfiguration
     * @throws JSONException
     */
    private WidgetConfiguration getUCConfiguration(WidgetConfiguration config, JSONObject options) throws JSONException {
        // Null or empty options return the configuration exactly as constructed.
        if (options != null && options.length() != 0) {

            if (options.has("debug")) {
                // getBoolean throws JSONException for values that are not boolean-like; it
                // propagates through configureUCMode to startExtraction, which rejects the
                // promise.
                config.setDebug(options.getBoolean("debug"));
            }

            if (options.has("fullscreen")) {
                config.setFullscreen(options.getBoolean("fullscreen"));
            }

            if (options.has("frontalCameraPreferred")) {
                // The default of true applies only when the stored value cannot be read as a
                // boolean.
                if (options.optBoolean("frontalCameraPreferred", true))
                    config.setFrontFacingCameraAsPreferred();
                else
                    config.setBackFacingCameraAsPreferred();
            }

            if (options.has("locale")) {
                String lang = options.optString("locale");
                // A JSON null read through optString gives the text "null", which this check
                // skips; an empty string still reaches setLocale.
                if (lang != null && !lang.equalsIgnoreCase("null"))
                    config.setLocale(lang);
            }

            if (options.has("livenessMode")) {
                String livenessModeString = options.optString("livenessMode");
                // Matching ignores case; any other value, including an empty string, selects
                // LIVENESS_NONE.
                if (livenessModeString.equalsIgnoreCase("BLINK"))
                    config.setLivenessMode(WidgetLivenessMode.LIVENESS_BLINK);
                else if (livenessModeString.equalsIgnoreCase("MOVE"))
                    config.setLivenessMode(WidgetLivenessMode.LIVENESS_MOVE);
                else if (livenessModeString.equalsIgnoreCase("PASSIVE")) {
                    config.setLivenessMode(WidgetLivenessMode.LIVENESS_PASSIVE);
                    // Passive liveness uses a 1280x720 camera resolution
                    config.setParam("DesiredCameraWidth", "1280");
                    // These run before the explicit size options below, which override them; for
                    // example PASSIVE plus desiredCameraWidth 1920 gives width "1920" and height
                    // "720".
                    config.setParam("DesiredCameraHeight", "720");
                } else
                    config.setLivenessMode(WidgetLivenessMode.LIVENESS_NONE);
            }

            if (options.has("desiredCameraWidth")) {
                // optInt yields 0 for non-numeric values and truncates decimals, so 1280.9 becomes
                // "1280".
                config.setParam("DesiredCameraWidth", String.valueOf(options.optInt("desiredCameraWidth")));
            }

            if (options.has("desiredCameraHeight")) {
                config.setParam("DesiredCameraHeight", String.valueOf(options.optInt("desiredCameraHeight")));
            }

            if (options.has("frontalCameraPreferred")) {
                if (options.optBoolean("frontalCameraPreferred", true))
                    config.setFrontFacingCameraAsPreferred();
                else
                    config.setBackFacingCameraAsPreferred();
            }

            if (options.has("enableImages")) {
                config.logImages(options.optBoolean("enableImages", true));
            }

            if (options.has("sceneTimeout")) {
                // The default of 15 applies only when the value is not numeric; doubles are
                // narrowed to float.
                config.setSceneTimeout((float) options.optDouble("sceneTimeout", 15));
            }

            if (options.has("jpgQuality")) {
                // Falls back to the previously stored quality for non-numeric values, and saves
                // the new value so the result bundle later uses the same quality.
                float jpgQuality = (float) options.optDouble("jpgQuality", this._jpgQuality);
                config.setJPGQuality(jpgQuality);
                this._jpgQuality = jpgQuality;
            }


            if (options.has("stabilizationMode")) {
                config.setStabilizationMode(options.optBoolean("stabilizationMode", false));
            }

            if (options.has("templateRawOptimized")) {
                config.setTemplateRawOptimized(options.optBoolean("templateRawOptimized", false));
            }            

            if (options.has("uTags")) {
                // Base64.decode throws IllegalArgumentException on malformed input, which rejects
                // the promise via startExtraction.
                String b64u8Tags = options.optString("uTags", null);

                if (b64u8Tags != null && !b64u8Tags.isEmpty())
                    config.setUserTags(Base64.decode(b64u8Tags, Base64.DEFAULT));
            }

            // The crop settings apply only when the configuration exposes an extraction config;
            // getDouble and getBoolean throw on values of the wrong type.
            if (options.has("cropPercent") && config.getExtractionConfig() != null) {
                config.getExtractionConfig().setCropImagePercent((float) options.getDouble("cropPercent"));
            }

            if (options.has("crop") && config.getExtractionConfig() != null) {
                config.getExtractionConfig().setCropImageDebug(options.getBoolean("crop"));
            }
        }

        return config;
    }
  
    /**
     * launchActivityUC
     *
     * @param config : WidgetConfiguration to build
     * @param code : Integer SELPHI_FACE_PLUGIN_OPERATION_REGISTER or SELPHI_FACE_PLUGIN_OPERATION_AUTHENTICATE
     * @return boolean
     */
    private boolean launchActivityUC(WidgetConfiguration config, int code) {

        // Null when no activity is in the foreground, for example while the app is in the
        // background.
        Activity currentActivity = getCurrentActivity();

        // Without a foreground activity nothing is launched and the promise is rejected. The
        // return value is true in every case.
        if (currentActivity != null) {
            try {
                Intent i = new Intent(currentActivity, Widget.class);
                // The widget reads its whole setup from this extra, so the key must match what the
                // widget expects.
                i.putExtra("configuration", config);
                currentActivity.startActivityForResult(i, code);
            } catch (Exception e) {
                // Launch failures are logged and settle the promise at once, since no result will
                // arrive.
                System.err.println("Exception: " + e.getMessage());
                mResultPromise.reject(NATIVE_RESULT_ERROR, e.getMessage());
            }
        } else {
            mResultPromise.reject(NATIVE_RESULT_ERROR, "No current activity");
        }
        return true;
    }


    /**
     * @ActivityEventListener callback of the startActivityForResult
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // The listener sees every activity result in the app; others return here and leave the
            // promise untouched.
            if (requestCode != SELPHI_FACE_PLUGIN_OPERATION_AUTHENTICATE && requestCode != SELPHI_FACE_PLUGIN_OPERATION_REGISTER) {
                return;
            }

            try {
                // Retrieve result data
                WidgetResult result = intent.getParcelableExtra("result");
                // Uses the quality stored during configuration, so the returned images match the
                // jpgQuality the widget was given.
                RNSelphiFaceOutputBundle _outputBundle = new RNSelphiFaceOutputBundle(result, _jpgQuality);
                mResultPromise.resolve(_outputBundle.ReturnOutputJSON());

            } catch (Exception e) {
                mResultPromise.reject(NATIVE_RESULT_ERROR, e.getMessage());
            }
        }
    };


    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "RNSelphiFacePluginModule";
    }


}

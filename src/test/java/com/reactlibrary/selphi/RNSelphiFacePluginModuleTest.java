/*
 * Drives the React Native module that the package creates, using ExampleHost.extract with a PNG
 * face read from disk as the camera frame. It parses the string the promise resolved with as JSON
 * and checks its fields. The face bytes and bitmap are decoded once per class, while each test
 * gets a fresh ReactApplicationContext and module. Helpers turn base64 JPEGs back into bitmaps and
 * read the first quantization entry, so tests can check the width and the JPEG quality the options
 * asked for. Capture errors come back inside the resolved JSON as errorType and errorMessage, but
 * generateTemplateRaw rejects with a code.
 */
package com.reactlibrary.selphi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.melveria.pist.example.ExampleHost;
import com.melveria.pist.example.ResultPromise;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** What JavaScript gets from the module, which React Native builds through the package. */
@RunWith(RobolectricTestRunner.class)
public class RNSelphiFacePluginModuleTest {
    /**
     * The path is relative to the working directory of the test run. If the file is missing, read
     * throws and class initialisation fails, so every test in the class fails.
     */
    private static final byte[] FACE_PNG = read("example/face.png");
    /**
     * Decoded once and passed as the camera frame to every extract call.
     */
    private static final Bitmap FACE = BitmapFactory.decodeByteArray(FACE_PNG, 0, FACE_PNG.length);

    /**
     * Wraps the checked exception so the method can be called from a static field initializer.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    /**
     * The cast assumes the module is the first entry returned by createNativeModules. If another
     * module is added ahead of it, every test breaks.
     */
    private final RNSelphiFacePluginModule module = (RNSelphiFacePluginModule) new RNSelphiFacePluginPackage().createNativeModules(reactContext).get(0);

    /**
     * The action "" lets the capture complete, while "back" and "deny" end it early. The promise
     * is assumed to have resolved with a JSON string.
     */
    private JSONObject extract(String mode, String template, String options, String action) throws Exception {
        ResultPromise promise = new ResultPromise();
        ExampleHost.extract(reactContext, module, mode, template, options, FACE, action, promise);
        return new JSONObject((String) promise.value);
    }

    private static Bitmap image(String base64) {
        // Decoded with NO_WRAP, the same flag the tests use to encode. BitmapFactory returns null
        // for bytes that are not an image.
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The first entry of the JPEG's first quantization table: 16 at quality 50, 6 at 80. */
    private static int quantization(String base64) {
        // Base64 is decoded again here because the scan works on raw JPEG bytes.
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        for (int i = 0; i + 5 < jpeg.length; i++) {
            // Finds the FF DB marker. The next two bytes are the segment length and the one after
            // is the precision and table id byte, so i + 5 is the first table value. The loop
            // bound keeps that index in range.
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xDB) {
                return jpeg[i + 5] & 0xFF;
            }
        }
        // Returns -1 when the JPEG has no quantization table.
        return -1;
    }

    @Test
    public void authenticateResolvesWithTheTemplateAndImages() throws Exception {
        // Empty options mean defaults throughout: a 640-wide frame and the quality whose table
        // starts at 6.
        JSONObject result = extract("Authenticate", "widget-resources", "{}", "");

        assertEquals("TemplateValid", result.getString("finalDiagnostic"));
        assertEquals(64, Base64.decode(result.getString("templateRaw"), Base64.NO_WRAP).length);
        assertEquals(640, image(result.getString("bestImage")).getWidth());
        // The cropped image must be narrower than the full 640-pixel frame.
        assertTrue(image(result.getString("bestImageCropped")).getWidth() < 640);
        assertEquals(6, quantization(result.getString("bestImage")));
    }

    @Test
    public void registerOptionsReachTheWidget() throws Exception {
        // The four tag bytes are expected to come back as the first four bytes of the template.
        String tags = Base64.encodeToString(new byte[]{1, 2, 3, 4}, Base64.NO_WRAP);
        JSONObject result = extract("Register", "widget-resources", "{\"enableImages\": true, \"jpgQuality\": 0.5, \"crop\": true,"
                + " \"cropPercent\": 1.5, \"uTags\": \"" + tags + "\", \"locale\": \"es\", \"desiredCameraWidth\": 320,"
                + " \"desiredCameraHeight\": 240, \"frontalCameraPreferred\": false, \"templateRawOptimized\": false}", "");

        // frontalCameraPreferred false makes the widget open camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, image(result.getString("bestImage")).getWidth());
        // jpgQuality 0.5 becomes JPEG quality 50, whose first table entry is 16.
        assertEquals(16, quantization(result.getString("bestImage")));
        Bitmap logged = image(result.getJSONArray("images").getString(0));
        // The face of example/face.png is 105 of 320 pixels wide at 320x240: cropped at 1.5 times.
        assertEquals(157, logged.getWidth(), 4);
        // The template is the four uTags bytes followed by a 256-byte template, the same size that
        // generateTemplateRaw returns.
        byte[] template = Base64.decode(result.getString("template"), Base64.NO_WRAP);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOf(template, 4));
        assertEquals(4 + 256, template.length);
        // statistics is a JSON string nested inside the result, so it is parsed a second time.
        assertEquals("es", new JSONObject(result.getString("statistics")).getString("Language"));
    }

    @Test
    public void backAndDeniedCameraResolveWithTheirError() throws Exception {
        // Both early ends resolve rather than reject, and each carries its own errorType.
        assertEquals("StoppedManually", extract("Authenticate", "widget-resources", "{}", "back").getString("errorType"));
        assertEquals("CameraPermissionDenied", extract("Authenticate", "widget-resources", "{}", "deny").getString("errorType"));
    }

    @Test
    public void templateWithNoBundleResolvesWithTheError() throws Exception {
        // The template name gets ".zip" appended to find the bundle, and that name appears in the
        // message.
        JSONObject result = extract("Authenticate", "nothing", "{}", "");

        assertEquals("UnexpectedError", result.getString("errorType"));
        assertEquals("Can't open the resource bundle nothing.zip", result.getString("errorMessage"));
    }

    @Test
    public void generateTemplateRawReadsTheImageOrRejects() throws Exception {
        // The same face is re-encoded as a quality-90 JPEG, so both PNG and JPEG input are
        // exercised.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        FACE.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (byte[] image : new byte[][]{FACE_PNG, jpeg.toByteArray()}) {
            ResultPromise promise = new ResultPromise();
            module.generateTemplateRaw(Base64.encodeToString(image, Base64.NO_WRAP), promise);
            // On success the promise value is the base64 of a 256-byte template.
            byte[] template = Base64.decode((String) promise.value, Base64.NO_WRAP);
            assertEquals(256, template.length);
        }

        ResultPromise promise = new ResultPromise();
        // Bytes that are not an image reject with code "8203" instead of resolving.
        module.generateTemplateRaw(Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP), promise);
        assertEquals("8203", promise.code);
    }
}

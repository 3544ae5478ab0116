/*
 * Runs one example end to end as a JUnit test. main passes its arguments through a system
 * property. run reads the image file and builds the module through its package, then either asks
 * for a raw template or calls extract. extract starts the widget from a host activity, feeds it
 * frames until it finishes, then hands the widget's result code and intent back to the React
 * context. run prints the ResultPromise, whose toString shows how the module settled it.
 */
package com.melveria.pist.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactlibrary.selphi.RNSelphiFacePluginModule;
import com.reactlibrary.selphi.RNSelphiFacePluginPackage;
import com.zaldedor.selphi.Widget;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * The example host. It does React Native's part and the device's, under Robolectric: it builds the
 * module through the package, calls startExtraction with the options given, runs the widget it
 * starts on camera frames made from the image given (or presses back, or denies the camera), hands
 * the widget's result back to React Native and prints what the promise received. Given the image
 * alone, it calls generateTemplateRaw on it.
 *
 * Run with example/run: MODE TEMPLATE OPTIONS_JSON IMAGE [back|deny], or IMAGE.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** Frames the widget gets at most, 100 ms apart. */
    private static final int MAX_FRAMES = 600;

    public static void main(String[] args) {
        // JUnitCore creates the test class itself, so the arguments travel in a system property,
        // joined by newlines and split again in run.
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed; failures are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        // The image path is args[0] when it is the only argument, else args[3], after mode,
        // template and options.
        byte[] image = Files.readAllBytes(Paths.get(args[args.length == 1 ? 0 : 3]));
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The package returns the single module as element 0.
        RNSelphiFacePluginModule module = (RNSelphiFacePluginModule) new RNSelphiFacePluginPackage().createNativeModules(reactContext).get(0);
        ResultPromise promise = new ResultPromise();
        if (args.length == 1) {
            module.generateTemplateRaw(Base64.encodeToString(image, Base64.NO_WRAP), promise);
        } else {
            // A fifth argument is the action; without one it is empty, so the permission is
            // granted and back is never pressed.
            extract(reactContext, module, args[0], args[1], args[2],
                    BitmapFactory.decodeByteArray(image, 0, image.length), args.length > 4 ? args[4] : "", promise);
        }
        System.out.println(promise);
    }

    /**
     * startExtraction, then the widget it started runs as on a device: camera permission granted
     * unless action is "deny", back pressed on the tenth frame when it is "back".
     */
    public static void extract(ReactApplicationContext reactContext, RNSelphiFacePluginModule module, String mode, String template,
                               String optionsJson, Bitmap image, String action, ResultPromise promise) throws Exception {
        // A plain activity stands in for the app's; setup takes it through create, start and
        // resume.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the host the React context's current activity before startExtraction runs.
        reactContext.onHostResume(host);
        module.startExtraction(mode, template, options(new JSONObject(optionsJson)), promise);
        // When startExtraction started no activity there is nothing to drive, and the promise
        // keeps whatever startExtraction gave it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }

        // Cameras and permission must be in place before the widget is launched.
        Device.install(!action.equals("deny"));
        ActivityController<Widget> controller = Device.launch(Widget.class, started.intent);
        Widget widget = controller.get();
        if (action.equals("deny")) {
            // The denial is delivered directly as the answer to the permission request with
            // request code 201, with no dialog involved.
            widget.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        // At most 600 frames at 100 ms each, 60 s of simulated time; the loop ends as soon as the
        // widget finishes.
        for (int frame = 0; !widget.isFinishing() && frame < MAX_FRAMES; frame++) {
            // Frame index 10 comes after ten frames, about 1 s of simulated time.
            if (action.equals("back") && frame == 10) {
                widget.onBackPressed();
            }
            Device.feed(widget, image, 100);
        }
        // Passes the widget's result code and intent, with the original request code, to the React
        // context's activity-result listeners, as Android would on return to the host.
        reactContext.onActivityResult(host, started.requestCode, shadowOf(widget).getResultCode(), shadowOf(widget).getResultIntent());
        // The result is read from the widget before the widget is torn down.
        controller.pause().stop().destroy();
    }

    /** The options as JavaScript hands them over: numbers as doubles. */
    private static JavaOnlyMap options(JSONObject json) throws Exception {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Integers become doubles too: {"x": 3} puts 3.0.
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                // Anything else, including JSON null, objects and arrays, goes in as its text;
                // JSONObject.NULL becomes "null".
                map.putString(key, value.toString());
            }
        }
        return map;
    }
}

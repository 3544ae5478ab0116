/*
 * Renders the Widget preview into bitmaps after WidgetRun has driven it with synthetic faces. It
 * then counts white or red pixels in horizontal bands to check what the Drawer painted: the face
 * guide, the step text at the top and a warning at the bottom. A second test records every string
 * passed to Canvas.drawText to check the move-liveness instructions per locale. The last test
 * calls Drawer.isValidExtractionResult directly, with null constructor arguments, to check the eye
 * geometry.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the capture screen shows, drawn by the Drawer of the Widget activity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** The Widget's view in UCExtracting over a dark camera image, 1.2 s after the extraction started. */
    private static Bitmap screen(String locale, Bitmap face) throws Exception {
        // Register mode with no liveness step, so the frames lead straight to UCExtracting.
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Register, "widget-resources.zip");
        configuration.setLocale(locale);
        WidgetRun run = new WidgetRun(configuration).until("UCExtracting", face, 100);
        // An empty target state is never reached while the preview exists, so this feeds exactly
        // 12 frames unless the widget finishes first.
        run.until("", face, 12);
        Bitmap screen = Bitmap.createBitmap(run.preview().getWidth(), run.preview().getHeight(), Bitmap.Config.ARGB_8888);
        // A dark gray ground makes the white and red marks the preview draws stand out.
        screen.eraseColor(Color.DKGRAY);
        run.preview().draw(new Canvas(screen));
        // Stops and destroys the activity before the next screen call launches another one.
        run.controller.pause().stop().destroy();
        return screen;
    }

    /** Pixels of the rows from top to bottom that are white (or red, with red only). */
    private static int pixels(Bitmap screen, float top, float bottom, boolean red) {
        int count = 0;
        // top and bottom are fractions of the height. For example, 0 to 0.13 on a 480-row screen
        // scans rows 0 to 62.
        for (int y = (int) (top * screen.getHeight()); y < bottom * screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int pixel = screen.getPixel(x, y);
                // Red above 200 is always required. With red false, green above 200 is also
                // required (white); with red true, green must be at most 200 (red). Blue is
                // ignored.
                count += Color.red(pixel) > 200 && (Color.green(pixel) > 200) != red ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void captureScreenShowsTheGuideTheStepAndTheWarningInTheLanguage() throws Exception {
        // A face of width share 0.3 fits the guide, while 0.1 is small enough to trigger the
        // too-far warning.
        Bitmap english = screen("en", WidgetRun.face(0.3f));
        Bitmap spanish = screen("es_ES", WidgetRun.face(0.3f));
        Bitmap tooFar = screen("en", WidgetRun.face(0.1f));

        // Only the width and height feed getExpectedFaceRegion here, so a Drawer built from nulls
        // is enough.
        Rect guide = new com.zaldedor.selphi.Drawer(null, null, null, false, false).getExpectedFaceRegion(english.getWidth(), english.getHeight());
        // The guide's left edge at its vertical centre is white when the face fits and red when it
        // is too far.
        assertEquals(Color.WHITE, english.getPixel(guide.left, guide.centerY()));
        assertTrue(pixels(english, 0, 0.13f, false) > 100);
        // The two screens differ only in locale, so a different bitmap shows the text is
        // localised.
        assertFalse(english.sameAs(spanish));
        // Without a warning, the bottom fifth holds no white pixels.
        assertEquals(0, pixels(english, 0.8f, 1, false));

        assertEquals(Color.RED, tooFar.getPixel(guide.left, guide.centerY()));
        assertTrue(pixels(tooFar, 0.8f, 1, false) > 100);
    }

    @Test
    public void moveStepShowsTheWayToMoveTheHeadInTheLanguage() throws Exception {
        List<String> texts = new ArrayList<>();
        // The null entry runs in English without a forced direction. That run draws only the
        // get-ready line, which is why five texts are expected in all.
        for (String locale : new String[]{"en", "es", null}) {
            WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip");
            configuration.setLivenessMode(WidgetLivenessMode.LIVENESS_MOVE);
            configuration.setLocale(locale == null ? "en" : locale);
            if (locale != null) {
                // Forcing 90 makes the instruction read "to the right".
                configuration.setParam("LivenessMoveDirection", "90");
            }
            WidgetRun run = new WidgetRun(configuration).until("UCLivenessMoveStabilized", WidgetRun.face(0.3f), 100);
            Bitmap screen = Bitmap.createBitmap(run.preview().getWidth(), run.preview().getHeight(), Bitmap.Config.ARGB_8888);
            // The anonymous Canvas records each drawn string in order, and all three runs add to
            // the same list.
            run.preview().draw(new Canvas(screen) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            });
            run.controller.pause().stop().destroy();
        }

        assertEquals(Arrays.asList("Get ready to move your head", "Move your head to the right",
                "Prepárese para mover la cabeza", "Mueva la cabeza hacia la derecha", "Get ready to move your head"), texts);
    }

    @Test
    public void faceIsValidOnlyWithBothEyesInside() {
        com.zaldedor.selphi.Drawer drawer = new com.zaldedor.selphi.Drawer(null, null, null, false, false);
        // The face box spans x 100 to 300 and y 100 to 360.
        Rect face = new Rect(100, 100, 300, 360);
        assertTrue(drawer.isValidExtractionResult(face, new Point(160, 200), new Point(240, 200), WidgetMode.Authenticate));
        // A right eye at x 320 lies outside the box's right edge of 300, so the result is invalid.
        assertFalse(drawer.isValidExtractionResult(face, new Point(160, 200), new Point(320, 200), WidgetMode.Authenticate));
        // An empty box with both eyes at the origin is invalid.
        assertFalse(drawer.isValidExtractionResult(new Rect(), new Point(0, 0), new Point(0, 0), WidgetMode.Authenticate));
    }
}

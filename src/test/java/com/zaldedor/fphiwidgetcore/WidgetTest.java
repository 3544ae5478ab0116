package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zaldedor.sdk.extractor.FinalDiagnostic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void authenticatesWithPassiveLiveness() throws Exception {
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip");
        configuration.logImages(true);
        WidgetRun run = new WidgetRun(configuration).finish(WidgetRun.face(0.3f));

        System.out.println(run.states);
        assertEquals(Activity.RESULT_OK, run.resultCode());
        WidgetResult result = run.result();
        assertEquals(FinalDiagnostic.TemplateValid, result.getFinalDiagnostic());
        assertNotNull(result.getTemplateRaw());
        assertEquals(640, result.getBestImage().getImage().getWidth());
        assertTrue(result.getBestImageCropped().getImage().getWidth() < 300);
        assertTrue(result.getImages().size() > 0);
    }
}

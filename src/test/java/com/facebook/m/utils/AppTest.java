/*
 * Smoke tests of app startup and a view-size helper under Robolectric. They check that the
 * manifest's Application is MyApplication, that its static context and both libraries are set up,
 * and that the launcher activity builds through setup(). They also check that ViewUtils derives
 * item widths from the screen width and exposes its default background color.
 */
package com.facebook.m.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.arrowee.movie.hd.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.OkDownload;

import core.sdk.base.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** J11: the manifest's Application sets mContext, Fresco and OkDownload; the launcher opens. */
    @Test
    public void appStarts() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // assertSame requires the static field to hold this very Application instance, not just
        // any Context.
        assertSame(app, MyApplication.mContext);
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(OkDownload.with().downloadDispatcher());
        // setup() runs the activity through create, start and resume, so the launcher must survive
        // a full start.
        assertNotNull(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    /** J10: Robolectric's screen is 320 px wide; 320 / 7 = 45 whole pixels, less two spaces. */
    @Test
    public void viewUtils() {
        float space = MyApplication.mContext.getResources().getDimension(R.dimen.space_04dp);
        // Compared with zero tolerance, so the width must be truncated to whole pixels before the
        // spaces are subtracted.
        assertEquals(45 - 2 * space, ViewUtils.getWidthItemView(7), 0f);
        assertEquals(0xF2000000, ViewUtils.defaultBackgroundColor);
    }
}

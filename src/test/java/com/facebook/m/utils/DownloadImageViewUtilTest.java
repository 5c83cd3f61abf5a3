/*
 * Robolectric tests of DownloadImageViewUtil loading a poster from LocalServer into
 * SimpleDraweeViews inside a launcher activity. Each view becomes the activity's whole content at
 * a given size and is laid out by idling the looper. assertShows builds a request for the same URI
 * with the expected resize options. It then waits until the view has an image and that exact
 * request is in Fresco's bitmap memory cache, so a decode at a different size fails the test.
 */
package com.facebook.m.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.arrowee.movie.hd.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.m.LocalServer;
import com.facebook.m.ui.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J8, J9: images fetched by Fresco from a local server into a visible activity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageViewUtilTest {
    private LocalServer server;
    private Activity activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        url = server.url("/poster.png");
        // Clearing the caches keeps a bitmap left by an earlier test from satisfying the cache
        // check.
        Fresco.getImagePipeline().clearCaches();
        activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Reports the app window as visible to its views before any image is requested.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SimpleDraweeView view(int width, int height) {
        SimpleDraweeView view = new SimpleDraweeView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        // Idling runs the layout pass, so a sized view has its dimensions before the util reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Waits until the view shows the image, decoded at width x height. */
    private void assertShows(SimpleDraweeView view, int width, int height) throws Exception {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height)).build();
        BooleanSupplier shown = () -> view.getHierarchy().hasImage() && Fresco.getImagePipeline().isInBitmapMemoryCache(request);
        // Up to 3000 steps, each advancing looper time 100 ms and real time 5 ms while Fresco
        // fetches on its own threads.
        for (int i = 0; i < 3000 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void executeImageView() throws Exception {
        SimpleDraweeView view = view(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DownloadImageViewUtil.executeImageView(view, url, 50, 75);
        assertShows(view, 50, 75);
    }

    /** J9: a laid-out view asks for its own size; before layout, the dimen pair; unmapped, nothing. */
    @Test
    public void executeImageViewPosterImages() throws Exception {
        SimpleDraweeView laidOut = view(100, 150);
        DownloadImageViewUtil.executeImageViewPosterImages(laidOut, url, R.dimen.media_height_poster);
        assertShows(laidOut, 100, 150);

        // A 0 x 0 view has no size of its own, which forces the fallback to the dimen pair.
        SimpleDraweeView notLaidOut = view(0, 0);
        DownloadImageViewUtil.executeImageViewPosterImages(notLaidOut, url, R.dimen.media_height_poster);
        assertShows(notLaidOut, 120, 180); // media_width_poster x media_height_poster at mdpi

        SimpleDraweeView unmapped = view(0, 0);
        DownloadImageViewUtil.executeImageViewPosterImages(unmapped, url, R.dimen.space_04dp);
        // Runs any posted work first, so a controller set late would still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unmapped.getController());
    }
}

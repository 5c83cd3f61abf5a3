/*
 * Loads a remote image into a Fresco SimpleDraweeView, with the decode resized to a target size.
 * One entry point takes the size directly. The other waits until the view has been posted to its
 * message queue and then uses the view's measured size. If that size is still zero, it uses a
 * width and height resource pair, looking up the width from the given height resource. Both routes
 * build the same kind of request and hand over the view's current controller.
 */
package com.facebook.m.utils;

import android.net.Uri;

import androidx.annotation.DimenRes;

import com.arrowee.movie.hd.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import core.logger.Log;

public class DownloadImageViewUtil {


    /**
     * Decodes to width x height through ResizeOptions. Passing the old controller lets Fresco
     * reuse it instead of building a new one on each call.
     */
    public static void executeImageView(SimpleDraweeView draweeView, String url, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        draweeView.setController(
                Fresco.newDraweeControllerBuilder()
                        .setOldController(draweeView.getController())
                        .setImageRequest(request)
                        .build()
        );
    }

    public static void executeImageViewPosterImages(SimpleDraweeView draweeView, String url, @DimenRes int heightRes) {
        // Runs on the view's next message-loop turn, so if layout has already happened, getWidth
        // and getHeight return real pixel sizes.
        draweeView.post(() -> {
            int width = draweeView.getWidth();
            int height = draweeView.getHeight();
            // View not laid out yet: fall back to the dimension resources
            if (width == 0 || height == 0) {
                int widthRes = findWidthRes(heightRes);
                // A height resource with no known partner width gets no request at all, so the
                // view keeps whatever it showed before.
                if (widthRes == -1) return;
                width = draweeView.getResources().getDimensionPixelSize(widthRes);
                height = draweeView.getResources().getDimensionPixelSize(heightRes);
            }
            Log.i("Width : " + width + "   Height : " + height);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            draweeView.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(draweeView.getController())
                            .setImageRequest(request)
                            .build()
            );
        });

    }

    @DimenRes
    private static int findWidthRes(@DimenRes int heightRes) {
        // Maps each supported height dimension to its width partner. For example,
        // R.dimen.movix_height_big yields R.dimen.movix_width_big, and any id not listed returns
        // -1.
        switch (heightRes) {
            case R.dimen.media_height_poster:
                return R.dimen.media_width_poster;
            case R.dimen.movix_downloaded_height:
                return R.dimen.movix_downloaded_height;
            case R.dimen.movix_height_big:
                return R.dimen.movix_width_big;
            case R.dimen.movix_height_small:
                return R.dimen.movix_width_small;

        }
        return -1;
    }
}

/*
 * Serializable movie model carried inside FilePlayer. It renders a bold title with the year for
 * notifications, and starts a Fresco fetch of the poster when a poster URL is set.
 */
package com.facebook.m.network.model;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.Serializable;

/**
 * A movie: its title, year and poster.
 */
public class Movix implements Serializable {
    private final String title;
    private final String year;
    private final String posterUrl;

    public Movix(String title, String year, @Nullable String posterUrl) {
        this.title = title;
        this.year = year;
        this.posterUrl = posterUrl;
    }

    /**
     * The title in bold, then the year in brackets.
     */
    public Spanned getTitleWithYearInHtml() {
        // Only the title is HTML-escaped so characters such as & or < appear literally; title
        // "Heat" and year "1995" give the plain text "Heat (1995)", which the tests check.
        return HtmlCompat.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b> (" + year + ")", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Fetches and decodes the poster through Fresco. Null when there is no poster.
     */
    @Nullable
    public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
        // A null or empty posterUrl returns null instead of a request, so callers must check for
        // null before subscribing to the result.
        if (TextUtils.isEmpty(posterUrl)) return null;
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(posterUrl)), null);
    }
}

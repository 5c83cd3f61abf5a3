/*
 * Immutable value that DownloadService receives as a Serializable intent extra: the download URL,
 * a resolution label and the Movix it belongs to, which must therefore be Serializable as well.
 */
package com.facebook.ads.model;

import com.facebook.m.network.model.Movix;

import java.io.Serializable;

/**
 * One playable file of a movie: where it is served and at which resolution.
 */
public class FilePlayer implements Serializable {
    private final String url;
    private final String resolution;
    private final Movix movix;

    public FilePlayer(String url, String resolution, Movix movix) {
        this.url = url;
        this.resolution = resolution;
        this.movix = movix;
    }

    public String getUrl() {
        return url;
    }

    public String getResolution() {
        return resolution;
    }

    public Movix getMovix() {
        return movix;
    }
}

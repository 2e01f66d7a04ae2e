// Stand-in for ExoPlayer 2.8's ExtractorMediaSource: a Uri read through a DataSource.Factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
    /** Listener type of the constructor; the app passes null and nothing is reported to it. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        // The extractors factory and the event handler are ignored.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }
}

// Stand-in for ExoPlayer 2.8's DataSource: a readable byte stream behind a Uri.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * The real open takes a DataSpec, and the real close may throw IOException.
 */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the Uri; returns the length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    /** Reads up to length bytes; returns -1 at the end of the stream. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** Closes the connection; safe to call more than once and from another thread. */
    void close();
}

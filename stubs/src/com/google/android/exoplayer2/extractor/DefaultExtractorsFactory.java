// Stand-in for ExoPlayer 2.8's DefaultExtractorsFactory: nothing is extracted or decoded.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
    public DefaultExtractorsFactory() {
    }
}

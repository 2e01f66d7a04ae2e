// Stand-in for ExoPlayer 2.8's TransferListener: a parameter type only; the app passes null.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}

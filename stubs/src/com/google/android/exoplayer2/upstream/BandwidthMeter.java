// Stand-in for ExoPlayer 2.8's BandwidthMeter: a type passed to AdaptiveTrackSelection.Factory.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}

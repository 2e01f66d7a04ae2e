// Stand-in for ExoPlayer 2.8's TrackSelector: a type the app passes to ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}

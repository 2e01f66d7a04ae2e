// Stand-in for ExoPlayer 2.8's LoadControl: a type the app passes to ExoPlayerFactory.
package com.google.android.exoplayer2;

public interface LoadControl {
}

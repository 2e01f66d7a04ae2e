// Stand-in for ExoPlayer 2.8's DefaultLoadControl: buffering policy is not modelled.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl() {
    }
}

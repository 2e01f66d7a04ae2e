// Stand-in for ExoPlayer 2.8's DefaultTrackSelector: track selection is not modelled.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}

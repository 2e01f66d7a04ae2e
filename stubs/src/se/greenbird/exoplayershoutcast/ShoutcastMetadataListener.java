// Stand-in for the Shoutcast metadata library's ShoutcastMetadataListener.
package se.greenbird.exoplayershoutcast;

public interface ShoutcastMetadataListener {
    void onMetadataReceived(Metadata data);
}

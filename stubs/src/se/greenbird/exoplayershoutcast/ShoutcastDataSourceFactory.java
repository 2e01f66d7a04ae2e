// Stand-in for the Shoutcast metadata library's ShoutcastDataSourceFactory: makes ICY-aware OkHttp data sources.
package se.greenbird.exoplayershoutcast;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class ShoutcastDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final ShoutcastMetadataListener metadataListener;

    /** transferListener is accepted for the app's call and not used. */
    public ShoutcastDataSourceFactory(Call.Factory callFactory, String userAgent,
            TransferListener transferListener, ShoutcastMetadataListener metadataListener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.metadataListener = metadataListener;
    }

    @Override
    public DataSource createDataSource() {
        return new ShoutcastDataSource(callFactory, userAgent, metadataListener);
    }
}

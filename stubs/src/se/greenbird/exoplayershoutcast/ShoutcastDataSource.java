// Stand-in for the Shoutcast metadata library's data source: an OkHttp GET that asks for ICY metadata,
// strips the metadata blocks from the audio bytes and reports each new StreamTitle.
package se.greenbird.exoplayershoutcast;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

final class ShoutcastDataSource implements DataSource {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Call.Factory callFactory;
    private final String userAgent;
    private final ShoutcastMetadataListener listener;

    private final Object lock = new Object();
    private volatile boolean closed;
    private volatile Call call;
    private Response response; // guarded by lock
    private InputStream stream; // guarded by lock
    private boolean reading;    // guarded by lock: a read() is in progress

    private int metaInterval;   // audio bytes between metadata blocks; 0 means no metadata
    private int untilMeta;
    private String lastTitle;
    private String station, genre, bitrate, url, channels;

    ShoutcastDataSource(Call.Factory callFactory, String userAgent, ShoutcastMetadataListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(Uri uri) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(uri.toString());
        if (httpUrl == null) {
            throw new IOException("Unsupported URL: " + uri);
        }
        Request.Builder request = new Request.Builder().url(httpUrl).header("Icy-MetaData", "1");
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        closed = false;
        Call newCall = callFactory.newCall(request.build());
        call = newCall;
        if (closed) {
            newCall.cancel();
        }
        Response newResponse = newCall.execute();
        if (!newResponse.isSuccessful()) {
            newResponse.close();
            throw new IOException("HTTP " + newResponse.code() + " " + newResponse.message());
        }
        metaInterval = parseInt(newResponse.header("icy-metaint"));
        untilMeta = metaInterval;
        lastTitle = null;
        station = newResponse.header("icy-name");
        genre = newResponse.header("icy-genre");
        bitrate = newResponse.header("icy-br");
        url = newResponse.header("icy-url");
        channels = parseChannels(newResponse.header("ice-audio-info"));
        synchronized (lock) {
            if (closed) {
                newResponse.close();
                throw new IOException("Closed");
            }
            response = newResponse;
            stream = newResponse.body().byteStream();
        }
        return metaInterval > 0 ? -1 : newResponse.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        InputStream in;
        synchronized (lock) {
            if (closed || stream == null) {
                throw new IOException("Not open");
            }
            in = stream;
            reading = true;
        }
        try {
            if (length == 0) {
                return 0;
            }
            if (metaInterval > 0 && untilMeta == 0) {
                if (!readMetadata(in)) {
                    return -1;
                }
                untilMeta = metaInterval;
            }
            int read = in.read(buffer, offset, metaInterval > 0 ? Math.min(length, untilMeta) : length);
            if (read > 0 && metaInterval > 0) {
                untilMeta -= read;
            }
            return read;
        } finally {
            synchronized (lock) {
                reading = false;
                if (closed) {
                    releaseResponse();
                }
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        Call current = call;
        if (current != null) {
            current.cancel(); // unblocks a connect or read running on another thread
        }
        synchronized (lock) {
            if (!reading) {
                releaseResponse(); // otherwise the reading thread releases it when its read() returns
            }
        }
    }

    private void releaseResponse() {
        if (response != null) {
            response.close();
            response = null;
            stream = null;
        }
    }

    /** Reads one length byte and its block; returns false at the end of the stream. */
    private boolean readMetadata(InputStream in) throws IOException {
        int lengthByte = in.read();
        if (lengthByte == -1) {
            return false;
        }
        byte[] block = new byte[lengthByte * 16];
        int done = 0;
        while (done < block.length) {
            int read = in.read(block, done, block.length - done);
            if (read == -1) {
                return false;
            }
            done += read;
        }
        int end = block.length;
        while (end > 0 && block[end - 1] == 0) {
            end--;
        }
        String title = parseTitle(new String(block, 0, end, UTF_8));
        if (title != null && !title.equals(lastTitle)) {
            lastTitle = title;
            if (listener != null) {
                listener.onMetadataReceived(toMetadata(title));
            }
        }
        return true;
    }

    private Metadata toMetadata(String title) {
        int dash = title.indexOf(" - ");
        if (dash < 0) {
            return new Metadata(null, null, title, bitrate, genre, channels, station, url);
        }
        return new Metadata(title.substring(0, dash), title.substring(dash + 3), null,
                bitrate, genre, channels, station, url);
    }

    /** The text between StreamTitle=' and the next "';", or null when there is none. */
    static String parseTitle(String text) {
        String key = "StreamTitle='";
        int start = text.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = text.indexOf("';", start);
        if (end < 0) {
            end = text.lastIndexOf('\'');
        }
        if (end < start) {
            end = text.length();
        }
        return text.substring(start, end);
    }

    /** The N of "ice-channels=N" in an ice-audio-info header, or null. */
    private static String parseChannels(String audioInfo) {
        if (audioInfo == null) {
            return null;
        }
        for (String part : audioInfo.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("ice-channels")) {
                return pair[1].trim();
            }
        }
        return null;
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

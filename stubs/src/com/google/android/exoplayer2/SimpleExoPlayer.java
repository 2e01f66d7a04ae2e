// Stand-in for ExoPlayer 2.8's SimpleExoPlayer: reads the source's stream on a background thread and
// discards the bytes (no decoding, no sound), reporting state changes on the thread that created it.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    // Guarded by this. Reports posted for an older session are dropped (stop, release, prepare).
    private int session;
    private int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private Loader loader;
    private boolean released;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        Loader previous;
        Loader next;
        synchronized (this) {
            if (released) {
                return;
            }
            previous = loader;
            // resetPosition and resetState are ignored here; the real player uses them to decide
            // whether to keep the playback position and the timeline.
            session++;
            state = STATE_BUFFERING;
            DataSource dataSource = mediaSource.getDataSourceFactory().createDataSource();
            next = new Loader(session, mediaSource.getUri(), dataSource);
            loader = next;
            post(session, STATE_BUFFERING, null);
        }
        if (previous != null) {
            previous.cancel();
        }
        Thread thread = new Thread(next, "SimpleExoPlayer:Loader");
        thread.setDaemon(true);
        thread.start();
    }

    // Like the real player, a change of the flag is reported at once, on the calling thread.
    @Override
    public void setPlayWhenReady(boolean play) {
        boolean ready;
        synchronized (this) {
            if (released || playWhenReady == play) {
                return;
            }
            playWhenReady = play;
            notifyAll(); // wakes a paused loader
            ready = state == STATE_READY;
        }
        if (ready) {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(play, STATE_READY);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public long getDuration() {
        return -9223372036854775807L; // C.TIME_UNSET: a live stream has no duration
    }

    @Override
    public void stop() {
        Loader current;
        synchronized (this) {
            session++;
            // The move to STATE_IDLE is not reported to listeners here, whereas the real player
            // reports it through onPlayerStateChanged.
            state = STATE_IDLE;
            current = loader;
            loader = null;
        }
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public void release() {
        stop();
        synchronized (this) {
            released = true;
        }
        listeners.clear();
    }

    /** Posts a report to the player's thread; it passes playWhenReady and state as they are when it runs. */
    private void post(final int forSession, final int newState, final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean play;
                int reported;
                synchronized (SimpleExoPlayer.this) {
                    if (forSession != session) {
                        return;
                    }
                    state = newState;
                    play = playWhenReady;
                    reported = state;
                }
                for (Player.EventListener listener : listeners) {
                    if (error != null) {
                        listener.onPlayerError(error);
                    } else {
                        listener.onPlayerStateChanged(play, reported);
                    }
                }
            }
        });
    }

    /** One stream connection, run on its own thread. */
    private final class Loader implements Runnable {
        private final int session;
        private final Uri uri;
        private final DataSource dataSource;
        private volatile boolean canceled;

        Loader(int session, Uri uri, DataSource dataSource) {
            this.session = session;
            this.uri = uri;
            this.dataSource = dataSource;
        }

        @Override
        public void run() {
            try {
                // Nothing is opened or buffered until playWhenReady is true, so a paused player
                // stays in STATE_BUFFERING; the real player buffers while paused and reaches
                // STATE_READY.
                if (!awaitPlay()) {
                    return;
                }
                dataSource.open(uri);
                byte[] buffer = new byte[4096];
                boolean ready = false;
                while (awaitPlay()) {
                    int read = dataSource.read(buffer, 0, buffer.length);
                    if (read == -1) {
                        if (!canceled) {
                            post(session, STATE_ENDED, null);
                        }
                        break;
                    }
                    // READY is posted as soon as any bytes arrive, not once enough media is
                    // buffered as in the real player.
                    if (!ready && read > 0) {
                        ready = true;
                        post(session, STATE_READY, null);
                    }
                }
            } catch (IOException e) {
                if (!canceled) {
                    post(session, STATE_IDLE, new ExoPlaybackException(e));
                }
            } finally {
                dataSource.close();
            }
        }

        /** Waits while playWhenReady is false; returns false once canceled. */
        private boolean awaitPlay() {
            synchronized (SimpleExoPlayer.this) {
                while (!canceled && !playWhenReady) {
                    try {
                        SimpleExoPlayer.this.wait();
                    } catch (InterruptedException e) {
                        canceled = true;
                    }
                }
                return !canceled;
            }
        }

        void cancel() {
            canceled = true;
            synchronized (SimpleExoPlayer.this) {
                SimpleExoPlayer.this.notifyAll();
            }
            dataSource.close(); // unblocks a pending connect or read
        }
    }
}

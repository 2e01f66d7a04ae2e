package net.lanmetia.lastfm;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import net.lanmetia.utilities.ImageLoader;

/**
 * Looks up a track's album cover through the Last.fm web API (track.getInfo). The album title of
 * the last lookup is left in the static album field. The API root is the system property
 * "lastfm.api.root", read at each call.
 */
public class LastFmCover {

    /**
     * Name the log lines of failed lookups carry.
     */
    private static final String TAG = "LastFmCover";

    /**
     * Null until a lookup reaches the album object; each call overwrites it, so read it right
     * after the call that set it.
     */
    public static String album;

    /**
     * Returns the album's extra large image, else its last non-empty one; null when there is no
     * track, album or image, or on any failure.
     */
    public static Bitmap getCoverImageFromTrack(String apiKey, String artist, String track) {
        // Cleared first so a failed lookup never leaves the previous track's album behind.
        album = null;
        try {
            String root = System.getProperty("lastfm.api.root", "https://ws.audioscrobbler.com/2.0/");
            String url = root + "?method=track.getInfo&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&track=" + URLEncoder.encode(track, "UTF-8") + "&format=json";
            // A reply without a track or album object throws here and ends in the catch, giving
            // null.
            JSONObject albumInfo = new JSONObject(read(url)).getJSONObject("track").getJSONObject("album");
            album = albumInfo.optString("title", null);
            JSONArray images = albumInfo.getJSONArray("image");
            String wanted = ImageSize.EXTRALARGE.name().toLowerCase();
            String chosen = null;
            // Every non-empty url replaces chosen, so without an extralarge entry the last
            // non-empty one wins: small, medium and large all filled gives large.
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                String imageUrl = image.optString("#text", "");
                if (!imageUrl.isEmpty()) {
                    chosen = imageUrl;
                    if (wanted.equals(image.optString("size"))) {
                        break;
                    }
                }
            }
            // Downloads on the calling thread, so this method must run off the main thread;
            // getBitmap never uses the null context.
            return chosen == null ? null : new ImageLoader(null).getBitmap(chosen);
        } catch (Exception e) {
            Log.d(TAG, "Cover lookup failed: " + e);
            return null;
        }
    }

    /**
     * Reads the whole body as UTF-8, allowing 10 s to connect and 15 s per read; an HTTP error
     * status throws from getInputStream.
     */
    private static String read(String url) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

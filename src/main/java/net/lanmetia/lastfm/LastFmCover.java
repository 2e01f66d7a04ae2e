package net.lanmetia.lastfm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks up a track's album cover through the Last.fm web API (track.getInfo). The album title of
 * the last lookup is left in the static album field.
 */
public class LastFmCover {

    private static final String TAG = "LastFmCover";
    private static final String DEFAULT_API_ROOT = "https://ws.audioscrobbler.com/2.0/";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public static String album;

    /**
     * Returns the album cover of the track, preferring the extra large image and otherwise the
     * last non-empty one; null when there is no track, album or image, or on any failure.
     */
    public static Bitmap getCoverImageFromTrack(String apiKey, String artist, String track) {
        album = null;
        if (apiKey == null || artist == null || track == null) {
            return null;
        }
        try {
            // Read at each call so the root can be changed at run time.
            String root = System.getProperty("lastfm.api.root", DEFAULT_API_ROOT);
            String url = root + (root.contains("?") ? "&" : "?")
                    + "method=track.getInfo"
                    + "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&track=" + URLEncoder.encode(track, "UTF-8")
                    + "&format=json";
            String body = readText(url);
            if (body == null) {
                return null;
            }

            JSONObject trackInfo = new JSONObject(body).optJSONObject("track");
            if (trackInfo == null) {
                return null;
            }
            JSONObject albumInfo = trackInfo.optJSONObject("album");
            if (albumInfo == null) {
                return null;
            }
            album = albumInfo.optString("title", null);

            JSONArray images = albumInfo.optJSONArray("image");
            if (images == null) {
                return null;
            }
            String wanted = ImageSize.EXTRALARGE.name().toLowerCase();
            String chosen = null;
            String last = null;
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null) {
                    continue;
                }
                String imageUrl = image.optString("#text", "");
                if (imageUrl.isEmpty()) {
                    continue;
                }
                last = imageUrl;
                if (wanted.equals(image.optString("size", ""))) {
                    chosen = imageUrl;
                }
            }
            if (chosen == null) {
                chosen = last;
            }
            if (chosen == null) {
                return null;
            }
            return readBitmap(chosen);
        } catch (Throwable t) {
            Log.d(TAG, "Cover lookup failed: " + t);
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    private static String readText(String url) throws Exception {
        HttpURLConnection conn = open(url);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static Bitmap readBitmap(String url) throws Exception {
        HttpURLConnection conn = open(url);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}

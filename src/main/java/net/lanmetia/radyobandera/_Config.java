package net.lanmetia.radyobandera;

/**
 * The app's settings. The project name selects the app's node under radiolist/ in the database
 * and names the preferences file; long values go to the file named by getDatabase().
 */
public class _Config {

    public _Config() {
    }

    /**
     * Changing it points the app at another radiolist/ node and another preferences file, so
     * settings stored under the old one are no longer read.
     */
    public String getProject() {
        return "radyobandera";
    }

    public String getDatabase() {
        return "radyobandera_long";
    }

    // One of the colour names GetThis knows.
    public String getDefaultColor() {
        return "blue";
    }

    // Notification channel id, player user agent and suffix of the notification actions.
    public String getAGENT_NAME() {
        return "radyobandera";
    }

    // An empty id skips the MobileAds start.
    public String getADMOB_ID() {
        return "ca-app-pub-0000000000000000~0000000000";
    }

    // The mail and request forms post to the remote mailer when info carries its URL.
    public boolean getREMOTE_MAILER() {
        return true;
    }

    public String getLAST_FM_API() {
        // Sent as api_key in every Last.fm lookup; a key the service rejects makes every cover
        // null.
        return "LASTFM_API_KEY";
    }
}

/*
 * Maps each scrobble source kind to a one-letter code, read back through getCode.
 */
package net.lanmetia.lastfm.scrobble;

public enum  Source {
    USER("P"),
    NON_PERSONALIZED_BROADCAST("R"),
    PERSONALIZED_BROADCAST("E"),
    LAST_FM("L"),
    UNKNOWN("U");

    private String code;

    Source(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

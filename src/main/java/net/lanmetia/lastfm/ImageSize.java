package net.lanmetia.lastfm;

/**
 * Image size
 *
 */
public enum ImageSize {
    /** Small image size */
    SMALL,
    /** Medium image size */
    MEDIUM,
    /** Large image size */
    LARGE,
    /** Large square image size */
    LARGESQUARE,
    /** Huge image size */
    HUGE,
    /** Extra large image size */
    EXTRALARGE,
    /** Mega image size */
    MEGA,
    /** Original image size */
    ORIGINAL   
}

// Stand-in for Google Mobile Ads' AdSize: a plain width/height pair in dp.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width, automatic height; marked by the negative sizes below. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return this == SMART_BANNER ? "SMART_BANNER" : width + "x" + height;
    }
}

package net.lanmetia.utilities;

import android.graphics.drawable.Drawable;

/**
 * One row of a TimerActionMenu: an id the listener switches on, a title and an optional icon.
 */
public class TimerActionItem {

    private final int itemId;
    final String title;
    /**
     * Package-visible so TimerActionMenu reads title and icon directly; a null icon draws nothing.
     */
    Drawable icon;

    protected TimerActionItem(int itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Returns this for chaining after add; set it before show, because rows are built there.
     */
    public TimerActionItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }
}

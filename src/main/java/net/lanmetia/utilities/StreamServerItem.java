package net.lanmetia.utilities;

/**
 * A row of a StreamServerMenu; the behaviour is TimerActionItem's.
 */
public class StreamServerItem extends TimerActionItem {

    /**
     * Protected, so items are made by menus through createItem rather than by callers.
     */
    protected StreamServerItem(int itemId, String title) {
        super(itemId, title);
    }
}

/*
 * Narrows TimerActionMenu to StreamServerItem. createItem makes the inherited add build
 * StreamServerItems, and the listener wrapper casts each tapped item back before passing it to the
 * caller's listener.
 */
package net.lanmetia.utilities;

import android.content.Context;

/**
 * The stream server picker: a TimerActionMenu whose items and listener use StreamServerItem.
 */
public class StreamServerMenu extends TimerActionMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(StreamServerItem item);
    }

    public StreamServerMenu(Context context) {
        super(context);
    }

    @Override
    public StreamServerItem add(int id, String title) {
        // The cast holds because the parent's add only stores what createItem returns.
        return (StreamServerItem) super.add(id, title);
    }

    @Override
    protected TimerActionItem createItem(int id, String title) {
        return new StreamServerItem(id, title);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // A null listener clears the parent's listener instead of wrapping null.
        super.setOnItemSelectedListener(listener == null ? null : new TimerActionMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TimerActionItem item) {
                listener.onItemSelected((StreamServerItem) item);
            }
        });
    }
}

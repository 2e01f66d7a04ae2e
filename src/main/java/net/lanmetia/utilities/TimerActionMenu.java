/*
 * Collects items in the order they are added. Each call to show builds a fresh PopupWindow below
 * the anchor, with a bold header followed by one tappable row per item. The items and the listener
 * live in the menu rather than in the popup, so a menu can be shown again and items added later
 * appear the next time. Subclasses change the item type through createItem. All sizes go through
 * dp, so they scale with the screen density.
 */
package net.lanmetia.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup menu with a header and one row per item, built in code. A tap on a row dismisses
 * the popup and hands the item to the listener.
 */
public class TimerActionMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(TimerActionItem item);
    }

    private final Context context;
    /**
     * Items keep their add order, and show lists the rows in that order. Nothing removes an item
     * once added.
     */
    private final List<TimerActionItem> items = new ArrayList<TimerActionItem>();
    private String headerTitle;
    private OnItemSelectedListener listener;

    public TimerActionMenu(Context context) {
        this.context = context;
    }

    public void setHeaderTitle(String title) {
        this.headerTitle = title;
    }

    public TimerActionItem add(int id, String title) {
        TimerActionItem item = createItem(id, title);
        items.add(item);
        return item;
    }

    // Subclasses return their own item type.
    protected TimerActionItem createItem(int id, String title) {
        return new TimerActionItem(id, title);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // The listener is read when a row is tapped, not when the popup is built. A listener set
        // or replaced after show still receives the tap, and a null listener means a tap only
        // dismisses the popup.
        this.listener = listener;
    }

    public void show(View anchor) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setMinimumWidth(dp(200));

        // The last argument makes the popup focusable, so it takes focus and the back key
        // dismisses it.
        final PopupWindow popup = new PopupWindow(content,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for outside touches to dismiss on older releases.
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);

        TextView header = new TextView(context);
        // The header is added even when no title was set, which leaves an empty bold line at the
        // top.
        header.setText(headerTitle);
        header.setTextColor(Color.DKGRAY);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setPadding(dp(16), dp(12), dp(16), dp(8));
        content.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With no items, the popup shows only the header. Each row's click listener captures its
        // own item.
        for (final TimerActionItem item : items) {
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setTextColor(Color.BLACK);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            // A null icon leaves the row without a left drawable.
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            row.setCompoundDrawablePadding(dp(12));
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is dismissed before the listener runs, so a listener that opens
                    // another menu or screen starts with this popup already gone.
                    popup.dismiss();
                    if (listener != null) {
                        listener.onItemSelected(item);
                    }
                }
            });
            content.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        popup.showAsDropDown(anchor);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(16) gives 44 and
     * dp(200) gives 550.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

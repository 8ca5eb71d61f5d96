/*
 * Ignores the title and menu type, so no title row appears; the library's sheet shows the title it
 * is given.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the menu sheet library: a view listing a menu resource's visible items, less the
 * hidden ids, as rows that hand the chosen item to the click listener; light text when dark.
 */
public class MenuSheetView extends LinearLayout {
    /** How the items are laid out. */
    public enum MenuType {LIST}

    /** The click listener. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
    }

    /** Lists the menu's items, less the hidden ids. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new PopupMenu(getContext(), this).getMenuInflater().inflate(menuRes, menu);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(dark ? Color.WHITE : Color.BLACK);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }
}

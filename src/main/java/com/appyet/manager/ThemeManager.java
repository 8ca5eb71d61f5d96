/*
 * Keeps one Theme of colour strings and applies them to snackbars. Dark mode is read from the
 * settings on every call, so a change there shows on the next snackbar styled.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

/** The app's theme: dark or light, and its colours. */
public class ThemeManager {
    private final SettingsManager settings;
    private final Theme theme = new Theme();

    public ThemeManager(SettingsManager settings) {
        this.settings = settings;
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public Theme getTheme() {
        return theme;
    }

    /** Gives the snackbar the theme's colours. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setBackgroundTint(isDarkTheme() ? Color.parseColor("#424242") : Color.parseColor("#323232"));
        // Color.parseColor throws if the string is not a valid colour, so Theme's strings must
        // stay parseable.
        snackbar.setActionTextColor(Color.parseColor(theme.FloatActionButtonBgColor));
    }

    public static class Theme {
        public String ActionBarBgColor = "#6200EE";
        public String FloatActionButtonBgColor = "#03DAC5";
    }
}

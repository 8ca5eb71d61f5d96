package com.appyet.manager;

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

    public static class Theme {
        public String ActionBarBgColor = "#6200EE";
        public String FloatActionButtonBgColor = "#03DAC5";
    }
}

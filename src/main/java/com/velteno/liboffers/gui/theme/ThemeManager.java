package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

/**
 * Holds the theme whose assets the GUI loads.
 */
public class ThemeManager {

    private static final String LOG_TAG = "OffersThemeManager";

    private static ThemeManager ourInstance = new ThemeManager();

    private volatile Theme activeTheme;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return ourInstance;
    }

    /**
     * Makes the theme of this name, a directory of the app's assets, the active one.
     */
    public void setTheme(String name) {
        OffersLog.d(LOG_TAG, "setTheme: " + name);

        activeTheme = new Theme(name);
    }

    /**
     * Null until setTheme is called.
     */
    public Theme activeTheme() {
        return activeTheme;
    }
}

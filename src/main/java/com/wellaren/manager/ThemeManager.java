package com.wellaren.manager;

import org.json.JSONObject;

/** The app's theme, from its shipped settings. */
public final class ThemeManager {
    public enum ThemeType { DARK, LIGHT }

    public static final class Theme {
        /** "DARK" selects the dark variants of the screens; any other value the light ones. */
        public String PrimaryBgColor;
        /** The action bar's colour, "#RRGGBB". */
        public String ActionBarBgColor;
    }

    public final Theme theme = new Theme();

    public ThemeManager(JSONObject settings) {
        // optString gives "" for a missing key, and "" counts as the light theme.
        theme.PrimaryBgColor = settings.optString("PrimaryBgColor");
        theme.ActionBarBgColor = settings.optString("ActionBarBgColor");
    }

    public ThemeType getThemeType() {
        // An exact, case-sensitive match, so "dark" gives LIGHT.
        return "DARK".equals(theme.PrimaryBgColor) ? ThemeType.DARK : ThemeType.LIGHT;
    }
}

package com.elbedor.android.lib.common;

public class Language {
    /**
     * Language constants that represent the base languages of the app.
     */
    public static final Language EN = new Language(null, "en");
    public static final Language DE = new Language(null, "de");
    public static final Language FR = new Language(null, "fr");
    public static final Language IT = new Language(null, "it");
    public static final Language ES = new Language(null, "es");
    /**
     * Full locale string (e.g. {@code "en_US"}).
     */
    private final String locale;
    /**
     * Two-letter language (e.g. {@code "en"}).
     */
    private final String lang;
    /**
     * UI language that we support; falls back to {@code "en"}.
     */
    private final String uiLang;

    /**
     * @param locale Full locale string (e.g. {@code "en_US"}).
     * @param lang Two-letter language (e.g. {@code "en"}).
     * @throws NullPointerException if lang is null
     */
    public Language(String locale, String lang) {
        this.locale = locale;
        this.lang = lang;

        // Switching on a String calls hashCode(), so a null lang throws NullPointerException here.
        // Matching is case-sensitive: only lowercase "de", "fr", "es" and "it" keep their own UI
        // language. Anything else, e.g. "DE" or "pt", becomes "en".
        switch (lang) {
            case "de":
            case "fr":
            case "es":
            case "it": {
                //Same supported language
                this.uiLang = lang;
                break;
            }
            default: {
                this.uiLang = "en";
            }
        }
    }

    /**
     * Null for the five base constants, which are built without a locale.
     */
    public String getLocale() {
        return locale;
    }

    public String getLang() {
        return lang;
    }

    public String getUiLang() {
        return uiLang;
    }

    @Override
    @Deprecated
    public String toString() {
        // Returns only the two-letter code; the locale and UI language are left out.
        return getLang();
    }
}

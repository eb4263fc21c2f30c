/*
 * The only instances are EN and those getSystemLanguage builds; toString yields the code passed to
 * the renderer.
 */
package com.elbedor.android.maprenderergl.entities;

import java.util.Locale;

/**
 * A language the renderer labels maps and articles in, given to it by its two-letter code.
 */
public class Language {

    public static final Language EN = new Language("en");

    private final String code;

    private Language(String code) {
        this.code = code;
    }

    /**
     * The device's language.
     */
    public static Language getSystemLanguage() {
        String code = Locale.getDefault().getLanguage();
        // An empty default-locale language falls back to EN rather than an empty code.
        return code.isEmpty() ? EN : new Language(code);
    }

    @Override
    public String toString() {
        return code;
    }
}

/*
 * Mutable holder filled through setters before the map is registered. Fields left unset stay null
 * or 0, apart from the language style, which defaults to localized.
 */
package com.elbedor.android.maprenderergl.entities;

import java.io.File;

/**
 * A downloaded map as the renderer registers it: its .ulmbin file, id, label language style and
 * stylesheet.
 */
public class Map {

    /**
     * Labels in the local language only, or in the local and the device language (for maps with
     * non-Latin names).
     */
    public enum LanguageStyle {
        /**
         * getStyle gives the plain int, 0 or 1, for code that needs a number rather than the enum.
         */
        LANGUAGE_STYLE_LOCALIZED(0),
        LANGUAGE_STYLE_BOTH(1);

        private final int style;

        LanguageStyle(int style) {
            this.style = style;
        }

        public int getStyle() {
            return style;
        }
    }

    private File ulmbin;
    private int mapID;
    private LanguageStyle languageStyle = LanguageStyle.LANGUAGE_STYLE_LOCALIZED;
    private Stylesheet style;

    public File getUlmbin() {
        return ulmbin;
    }

    public void setUlmbin(File ulmbin) {
        this.ulmbin = ulmbin;
    }

    public int getMapID() {
        return mapID;
    }

    public void setMapID(int mapID) {
        this.mapID = mapID;
    }

    public LanguageStyle getLanguageStyle() {
        return languageStyle;
    }

    public void setLanguageStyle(LanguageStyle languageStyle) {
        this.languageStyle = languageStyle;
    }

    public Stylesheet getStyle() {
        return style;
    }

    public void setStyle(Stylesheet style) {
        this.style = style;
    }

    @Override
    public String toString() {
        // A null stylesheet prints as null rather than throwing.
        return "Map{" + mapID + ", " + ulmbin + ", " + languageStyle + ", " + (style != null ? style.getName() : null) + "}";
    }
}

/*
 * Holds an article's titles, file names and abstracts per language. One shared lookup resolves
 * each of them for the current device language and can fall back to English.
 */
package com.elbedor.android.lib.model;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The guide article of a map object: its title, file name and abstract per language (keyed by the
 * two-letter code). Its id is the map object's id.
 */
public class WikipediaEntry {

    private final long id;
    private final Map<String, String> titles;
    private final Map<String, String> uris;
    private final Map<String, String> abstracts;

    public WikipediaEntry(long id, Map<String, String> titles, Map<String, String> uris, Map<String, String> abstracts) {
        this.id = id;
        this.titles = titles;
        this.uris = uris;
        this.abstracts = abstracts;
    }

    public WikipediaEntry(MapObjectIndexable mapObject) {
        // Null maps on the indexed object are replaced by fresh empty maps, so later lookups
        // return null instead of throwing.
        this(mapObject.mapobjectID, orEmpty(mapObject.wikiTitle), orEmpty(mapObject.wikiUri), orEmpty(mapObject.wikiAbstract));
    }

    private static Map<String, String> orEmpty(Map<String, String> map) {
        return map != null ? map : new HashMap<String, String>();
    }

    public long getId() {
        return id;
    }

    /**
     * Only an entry with an article file is worth showing: the guide's article selection.
     */
    public boolean hasHighScore() {
        // The result depends on the device language. An entry whose only file name is in English
        // still passes, because getIUri falls back to English.
        return StringHelper.isNotEmpty(getIUri(0));
    }

    /**
     * The title in the device language; with the fallback, in English where there is none.
     */
    public String getIName(boolean useFallback) {
        return localized(titles, useFallback);
    }

    /**
     * The article's file name in the device language, English where there is none. The map id is
     * not needed: the file lies in the map's localized wiki directory.
     */
    public String getIUri(int mapId) {
        // mapId is ignored. The result is null when neither the device language nor English has a
        // file name.
        return localized(uris, true);
    }

    public String getIAbstract() {
        return localized(abstracts, true);
    }

    private static String localized(Map<String, String> values, boolean useFallback) {
        Language lang = DeviceHelper.getCurrentLanguageConstant();
        String value = values.get(lang.getLang());
        // An empty device-language value triggers the fallback just as a missing one does. Without
        // the fallback, the device value is returned as is, possibly null. Example: with device
        // language de and titles {en=Tower}, the result is Tower with the fallback and null
        // without it.
        if (StringHelper.isEmpty(value) && useFallback) {
            value = values.get(Language.EN.getLang());
        }
        return value;
    }
}

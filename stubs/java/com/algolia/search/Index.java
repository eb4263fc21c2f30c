/*
 * Stand-in for the Algolia offline search SDK (com.algolia.search), which is not served: an index
 * read from a local file of JSON records, one per line, searched on the device. Every word of a
 * query must start a word of one of the record's text attributes; hits rank by the number of
 * whole-word matches, then by "customScore", or by distance from a given point. Records carry
 * their "objectID" and may carry "_geoloc": {"lat", "lng"}.
 */
package com.algolia.search;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Index {

    private final IndexListener listener;
    private final List<JSONObject> records = new ArrayList<>();
    private final Map<String, JSONObject> byId = new HashMap<>();

    public Index(IndexListener listener, String indexFile) throws IOException {
        this.listener = listener;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    JSONObject record = new JSONObject(line);
                    records.add(record);
                    byId.put(record.optString("objectID"), record);
                } catch (JSONException e) {
                    throw new IOException("bad record in " + indexFile + ": " + line, e);
                }
            }
        }
    }

    public JSONObject getObject(String objectID) {
        return byId.get(objectID);
    }

    /**
     * All records, in the order of the file.
     */
    public List<JSONObject> browse() {
        return Collections.unmodifiableList(records);
    }

    public SearchResult search(final SearchQuery query) {
        List<String> words = words(query.query);
        final Map<JSONObject, Integer> wholeWordMatches = new HashMap<>();
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject record : records) {
            if (!matchesFilters(record, query.numericFilters)) {
                continue;
            }
            List<String> recordWords = words(text(record));
            int whole = 0;
            boolean all = true;
            for (String word : words) {
                boolean found = false;
                for (String recordWord : recordWords) {
                    // Each query word may match as a prefix here, with no typo tolerance; Algolia
                    // by default lets only the last query word be a prefix and tolerates typos.
                    if (recordWord.startsWith(word)) {
                        found = true;
                        if (recordWord.equals(word)) {
                            whole++;
                            break;
                        }
                    }
                }
                all &= found;
            }
            if (all) {
                hits.add(record);
                wholeWordMatches.put(record, whole);
            }
        }
        Comparator<JSONObject> ranking;
        if (query.aroundLat != null) {
            ranking = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(a, query), distance(b, query));
                }
            };
        } else {
            ranking = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int c = wholeWordMatches.get(b) - wholeWordMatches.get(a);
                    return c != 0 ? c : Double.compare(b.optDouble("customScore", 0), a.optDouble("customScore", 0));
                }
            };
        }
        Collections.sort(hits, ranking);
        int from = Math.min(hits.size(), query.page * query.hitsPerPage);
        int to = Math.min(hits.size(), from + query.hitsPerPage);
        SearchResult result = new SearchResult(new ArrayList<>(hits.subList(from, to)), hits.size(), query.page);
        if (listener != null) {
            listener.searchResult(this, result, query);
        }
        return result;
    }

    private static boolean matchesFilters(JSONObject record, String filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        // A record passes here on any one condition, and only "=" is read; Algolia ANDs
        // comma-separated numeric filters and also accepts <, <=, >, >=, != and ranges.
        for (String condition : filters.split(",")) {
            String[] parts = condition.split("=");
            if (parts.length == 2 && record.has(parts[0].trim())
                    && record.optDouble(parts[0].trim()) == Double.parseDouble(parts[1].trim())) {
                return true;
            }
        }
        return false;
    }

    private static double distance(JSONObject record, SearchQuery query) {
        JSONObject geo = record.optJSONObject("_geoloc");
        if (geo == null) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(geo.optDouble("lat") - query.aroundLat);
        double dLng = Math.toRadians(geo.optDouble("lng") - query.aroundLng) * Math.cos(Math.toRadians(query.aroundLat));
        return Math.sqrt(dLat * dLat + dLng * dLng);
    }

    private static String text(JSONObject record) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            Object value = record.opt(keys.next());
            if (value instanceof String) {
                sb.append(value).append(' ');
            }
        }
        return sb.toString();
    }

    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US);
        List<String> words = new ArrayList<>();
        for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}

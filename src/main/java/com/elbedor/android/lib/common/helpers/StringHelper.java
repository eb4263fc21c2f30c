/*
 * Stateless static helpers. Sizes and numbers are formatted with the device locale, so the decimal
 * mark may be a comma ("1,5 MB"). Search terms are lower-cased with Locale.US, so matching does
 * not depend on the device language.
 */
package com.elbedor.android.lib.common.helpers;

import android.net.Uri;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * String utilities: emptiness, sizes, wiki file names, search terms and web links.
 */
public class StringHelper {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Sizes count in decimal units, as the catalogue gives them: 1,500,000 bytes give "1.5 MB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes >= 1000L * 1000L * 1000L) {
            return String.format(Locale.getDefault(), "%.1f GB", bytes / 1e9);
        } else if (bytes >= 1000L * 1000L) {
            return String.format(Locale.getDefault(), "%.1f MB", bytes / 1e6);
        }
        // Below 1 MB the size is rounded to whole kilobytes but never shown as less than 1. So 300
        // bytes and 0 bytes both give "1 KB", and 999,999 bytes gives "1000 KB".
        return String.format(Locale.getDefault(), "%d KB", Math.max(1, Math.round(bytes / 1e3)));
    }

    public static String formatToOneDecimalPlace(float value) {
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * The file name under which a wiki article or image is stored: every character other than an
     * ASCII letter, digit, '.', '-' or '_' becomes '_', so "Café de l'Opéra.html" is stored as
     * "Caf__de_l_Op_ra.html". A title (isTitle true) also gets the ".html" of its article file.
     */
    public static String getWikiFileName(String name, boolean isTitle) {
        String fileName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return isTitle ? fileName + ".html" : fileName;
    }

    public static String implode(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Decodes the %-escapes of a URL part the WebView hands over, e.g. "S%C3%A9" gives "Sé".
     */
    public static String decodeWebViewUrl(String url) {
        return Uri.decode(url);
    }

    /**
     * Lower case, trimmed and without accents, so "  Österreich" and "osterreich" compare equal.
     */
    public static String normalizeSearchTerm(String term) {
        String decomposed = Normalizer.normalize(term.trim(), Normalizer.Form.NFD);
        // NFD splits an accented letter into its base letter plus combining marks (\p{M}), and
        // those marks are then removed. So "Ö" becomes "O" and then "o".
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.US);
    }

    /**
     * A link that may be opened in the browser: not empty and either without a scheme (a plain
     * host such as "www.example.com") or with http or https.
     */
    public static boolean isAllowedWebUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }
}

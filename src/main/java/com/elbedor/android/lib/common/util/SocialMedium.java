/*
 * Holds its values as given: the package-name array is stored without a copy, so changing that
 * array elsewhere changes this medium too.
 */
package com.elbedor.android.lib.common.util;

/**
 * A share target: the apps that belong to it (package name parts), the MIME type to send, whether
 * the message is HTML, the message string resource (formatted with a price and the link) and the
 * link.
 */
public class SocialMedium {

    public final String[] packagenames;
    public final String type;
    public final boolean html;
    /**
     * A string resource id, not the text, so it has to be resolved through a context before it is
     * formatted.
     */
    public final int msg;
    public final String url;

    public SocialMedium(String[] packagenames, String type, boolean html, int msg, String url) {
        this.packagenames = packagenames;
        this.type = type;
        this.html = html;
        this.msg = msg;
        this.url = url;
    }
}

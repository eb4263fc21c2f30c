/*
 * Immutable name and creation value of a stylesheet; Map.toString prints only the name.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * The stylesheet a map is drawn with, named in its database.
 */
public class Stylesheet {

    private final String name;
    private final long createdAt;

    public Stylesheet(String name, long createdAt) {
        this.name = name;
        this.createdAt = createdAt;
    }

    public String getName() {
        return name;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}

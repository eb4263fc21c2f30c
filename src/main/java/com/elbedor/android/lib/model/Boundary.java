/*
 * Holds an immutable area id and name. toString joins them with a comma, so id 3 and name North
 * give "3,North".
 */
package com.elbedor.android.lib.model;

/**
 * A named area of a map, such as a district, that map objects lie in.
 */
public class Boundary {

    private final int id;
    private final String name;

    public Boundary(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id + "," + name;
    }
}

/*
 * Exposes one custom permission name as a constant string for code to reference.
 */
package com.elbedor.android.guide;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elbedor.android.playgoa.permission.C2D_MESSAGE";
    }
}

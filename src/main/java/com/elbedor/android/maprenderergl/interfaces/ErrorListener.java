/*
 * Callback that receives each renderer error message and whether it is critical.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Receives the errors the renderer reports; critical ones end the map.
 */
public interface ErrorListener {

    void reportError(String error, boolean critical);
}

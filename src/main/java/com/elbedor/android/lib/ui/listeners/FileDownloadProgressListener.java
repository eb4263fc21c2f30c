/*
 * Single-method callback that receives an integer progress value paired with an integer id.
 */
package com.elbedor.android.lib.ui.listeners;

public interface FileDownloadProgressListener {
    void publishProgress(int progress, int id);
}

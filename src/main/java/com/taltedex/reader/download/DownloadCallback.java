/*
 * Download listener: success gets the File, failure the Exception, progress and pause progress and
 * total.
 */
package com.taltedex.reader.download;

import java.io.File;

public interface DownloadCallback {
    void onSuccess(File file);

    void onFailure(Exception e);

    void onProgress(long progress, long total);

    void onPause(long progress, long total);
}

package com.velnotec.space.client;

import java.io.File;

import org.json.JSONObject;

/**
 * Hears what UploadingQueue does with its tasks. Calls come from the queue's worker thread, except
 * itemAppend, which comes from the thread that added the task.
 */
public interface UploadStatusListener {
    void transferStarted(UploadTask task, File audio);

    void transfering(UploadTask task, File audio, long transferredBytes, long totalBytes);

    /**
     * Also called after a failed upload, then with a null result.
     */
    void transferFinished(UploadTask task, File audio, JSONObject result);

    void transferError(UploadTask task, File audio, Throwable ex);

    void itemAppend(UploadTask task, int pos, File audio);

    void allItemProcessed();
}

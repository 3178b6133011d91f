package com.velnotec.space.client;

public interface UploadProgressListener {
    /**
     * Bytes of the request body sent so far, out of its full length.
     */
    void transferred(long done, long total);
}

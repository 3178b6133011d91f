/*
 * Keeps one process-wide queue of audio upload tasks and works through them in order on a single
 * background worker, calling SpaceHelper.uploadAudio for the task at the head of the pending list.
 * The constructor reads the storage directory once to find two JSON files and reload any saved
 * pending and failed tasks, so setQueueStorage has to run before the first getInstance. Adding a
 * task, finishing one and dropping a failed one each rewrite both files while holding the queue's
 * lock. Registered listeners hear about appends, transfer start, progress, errors, completion and
 * the end of each worker run.
 */
package com.velnotec.space.client;

import com.velnotec.space.client.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadingQueue {
    public static final String OUT_OF_QUOTA_ERROR = "out of quota";
    protected static final String TAG = "UploadingQueue";

    // static singleton
    private static UploadingQueue instance;
    /**
     * Read only by the constructor, so changing it later does not move the files of an instance
     * already created; if it is still null then, both file fields stay null and the queues live
     * only in memory.
     */
    private static String queueStorage; // should be set before getInstance()

    public static String getQueueStorage() {
        return queueStorage;
    }

    public static void setQueueStorage(String queueStorage) {
        UploadingQueue.queueStorage = queueStorage;
    }

    public static UploadingQueue getInstance() {
        if (instance == null)
            instance = new UploadingQueue();
        return instance;
    }

    /**
     * The head is the task being uploaded: it is polled off only after its upload ends, so
     * getTask(0) during a transfer returns the task in flight.
     */
    private LinkedList<UploadTask> pendingTasks = new LinkedList<UploadTask>();
    /**
     * Tasks whose upload threw; they stay here, and in the failed file, until retryTask re-queues
     * them or removeFailedTask drops them.
     */
    private ArrayList<UploadTask> failedTasks = new ArrayList<UploadTask>();
    // Copied on write: listeners come and go on the UI thread while the worker dispatches.
    private CopyOnWriteArrayList<UploadStatusListener> listeners = new CopyOnWriteArrayList<UploadStatusListener>();
    private File queueFile;
    private File failedFile;
    private Thread workerThread;

    /**
     * Checked by the worker loop before each task; clearing it does not interrupt an upload
     * already under way.
     */
    private boolean running;

    private UploadingQueue() {
        if (queueStorage != null) {
            queueFile = new File(queueStorage, ".up-q");
            failedFile = new File(queueStorage, ".up-f");
            // Saved tasks are appended to the empty lists, but no worker starts here; they wait
            // for checkAndStart or the next addTask.
            loadQueue();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized int getPendingSize() {
        return pendingTasks.size();
    }

    public synchronized UploadTask getTask(int idx) {
        return pendingTasks.get(idx);
    }

    public int getFailedTaskSize() {
        return failedTasks.size();
    }

    public UploadTask getFailedTask(int idx) {
        return failedTasks.get(idx);
    }

    /**
     * Moves the failed task to the tail of pending, where addTask clears its failed flag, rewrites
     * both files so it leaves the failed file, and starts a worker if none exists; an index at or
     * past the end is ignored.
     */
    public synchronized void retryTask(int idx) {
        if (idx < failedTasks.size()) {
            addTask(failedTasks.remove(idx));
        }
    }

    public synchronized void removeFailedTask(int idx) {
        if (idx < failedTasks.size()) {
            failedTasks.remove(idx);
            saveQueue();
        }
    }

    public void addListener(UploadStatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UploadStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Both callers hold the queue's lock, so appending, saving and the worker check happen
     * together. The reported index is the new tail, e.g. 2 when two tasks were already pending.
     * When a worker thread still exists, no second one is started and the task waits for that
     * worker's loop.
     */
    private void addTask(UploadTask task) {
        task.failed = false;
        pendingTasks.add(task);
        saveQueue();
        dispatchItemAppend(task, pendingTasks.size() - 1, task.audio);
        if (workerThread == null)
            start();
    }

    public synchronized void addTask(String accessToken, JSONObject jsonData, File audio, String audioMime, File cover) {
        UploadTask task = new UploadTask(accessToken, jsonData, audio, audioMime, cover);
        addTask(task);
    }

    /**
     * After stop(), a worker still finishing its upload goes on with the list instead of a second
     * one being started beside it.
     */
    public synchronized void checkAndStart() {
        // Nothing happens while already running or with an empty list, so calling it twice in a
        // row starts at most one worker.
        if (!running && pendingTasks.size() > 0) {
            if (workerThread == null)
                start();
            else
                running = true;
        }
    }

    /**
     * Each call creates a new thread; the callers in this class call it only when workerThread is
     * null, including endThread after clearing it.
     */
    public synchronized void start() {
        running = true;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass uploads the current head and uploadFile polls it afterwards, so the
                // list shrinks by one per pass whether the upload succeeded or failed; a stop()
                // takes effect between tasks.
                while (running && pendingTasks.size() > 0) {
                    uploadFile(pendingTasks.getFirst());
                }
                // allItemProcessed also fires when the loop ends through stop(). endThread then
                // clears workerThread, so the next addTask starts a fresh worker; a task added after
                // the loop ended, which found this worker still set, gets a fresh worker there.
                dispatchAllProcessed();
                endThread();
            }
        });
        workerThread.start();
    }

    /**
     * Runs under the lock, so an addTask racing with the end of a worker either sees workerThread
     * still set and is picked up by the restart below, or sees null and starts its own worker.
     */
    private synchronized void endThread() {
        workerThread = null;
        // Still running means the loop ended on an empty list, not through stop().
        if (running && pendingTasks.size() > 0)
            start();
        else
            running = false;
    }

    public synchronized void stop() {
        running = false;
    }

    /**
     * Blocks until the current worker ends; if interrupted, it returns without waiting further.
     * The lock is not held while waiting, since the worker needs it to finish.
     */
    public void waitFor() {
        Thread worker;
        synchronized (this) {
            worker = workerThread;
        }
        // Only the worker current at the time of the call is joined; a worker that endThread
        // starts afterwards is not waited for.
        if (worker != null)
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    private void loadQueue() {
        if (queueFile != null)
            loadUnprocessedQueue(queueFile);
        if (failedFile != null)
            loadFailedQueue(failedFile);
    }

    /**
     * Every caller holds the queue's lock; both files are rewritten even when only one list
     * changed.
     */
    private void saveQueue() {
        if (queueFile != null)
            saveUnprocessedQueue(queueFile);
        if (failedFile != null)
            saveFailedQueue(failedFile);
    }

    /**
     * Tasks are written in list order, so the pending file starts with the head; a write failure
     * is only printed and the in-memory lists go on unchanged.
     */
    private void writeListToFile(List<UploadTask> list, File f) {
        JSONArray jsArray = new JSONArray();
        for (int i = 0; i < list.size(); i++)
            jsArray.put(list.get(i).toJSON());
        try {
            JSONUtils.saveJSONTo(jsArray, f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are appended, not replacing what the list holds. An entry that fails to parse, or
     * that fromJSON maps to null, is skipped and the rest still load; a null array or a failure
     * reading the file leaves the list untouched.
     */
    private void loadToList(List<UploadTask> list, File f) {
        JSONArray jsQueue;
        try {
            jsQueue = JSONUtils.loadJSONArrayFromFile(f);
            if (jsQueue == null)
                return;
            for (int i = 0; i < jsQueue.length(); i++) {
                try {
                    UploadTask task = UploadTask.fromJSON(jsQueue.getJSONObject(i));
                    if (task != null)
                        list.add(task);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // persistence
    public synchronized void saveFailedQueue(File f) {
        writeListToFile(failedTasks, f);
    }

    public synchronized void loadFailedQueue(File f) {
        loadToList(failedTasks, f);
    }

    public synchronized void saveUnprocessedQueue(File f) {
        writeListToFile(pendingTasks, f);
    }

    public synchronized void loadUnprocessedQueue(File f) {
        loadToList(pendingTasks, f);
    }

    /**
     * Each dispatcher calls every listener in turn and swallows its exceptions, so one failing
     * listener neither skips the others nor stops the worker. Transfer events and allItemProcessed
     * run on the worker thread; itemAppend runs on the thread that added the task, with the
     * queue's lock held.
     */
    private void dispatchAllProcessed() {
        for (UploadStatusListener listener: listeners)
            try {
                listener.allItemProcessed();
            } catch (Exception e) { }
    }

    private void dispatchStarted(UploadTask task, File f) {
        for (UploadStatusListener listener: listeners)
            try {
                listener.transferStarted(task, f);
            } catch (Exception e) { }
    }

    private void dispatchFinished(UploadTask task, File f, JSONObject result) {
        for (UploadStatusListener listener: listeners)
            try {
                listener.transferFinished(task, f, result);
            } catch (Exception e) { }
    }

    private void dispatchError(UploadTask task, File f, Throwable ex) {
        for (UploadStatusListener listener: listeners)
            try {
                listener.transferError(task, f, ex);
            } catch (Exception e) { }
    }

    private void dispatchProgress(UploadTask task, File f, long num, long max) {
        for (UploadStatusListener listener: listeners)
            try {
                listener.transfering(task, f, num, max);
            } catch (Exception e) { }
    }

    private void dispatchItemAppend(UploadTask task, int idx, File f) {
        for (UploadStatusListener listener: listeners)
            try {
                listener.itemAppend(task, idx, f);
            } catch (Exception e) { }
    }

    /**
     * Runs on the worker without the queue's lock during the network call, so addTask and the
     * synchronized readers are not blocked by a long upload.
     */
    private void uploadFile(final UploadTask task) {
        // Cleared in the finally block, so the flag is false again whether the upload returned or
        // threw.
        task.uploading = true;
        dispatchStarted(task, task.audio);
        JSONObject result = null;
        try {
            result = SpaceHelper.uploadAudio(task.accessToken, task.json, task.audio, task.mime, task.cover, new UploadProgressListener() {
                @Override
                public void transferred(long num, long max) {
                    dispatchProgress(task, task.audio, num, max);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatchError(task, task.audio, e);
            task.failed = true;
            // Counts failed attempts on this task object, e.g. a task retried once that fails
            // again has failedCount 2.
            task.failedCount++;
            // Added before pending is polled, so the following save writes the task to the failed
            // file. The lists change under the queue's lock, which readers on other threads take.
            synchronized (this) {
                failedTasks.add(task);
            }
        } finally {
            task.uploading = false;
        }
        synchronized (this) {
            // The head is still this task, since other methods only append to pending.
            pendingTasks.poll();
            saveQueue();
        }
        // Also fires after a failure, with result null, so a failed task gives listeners
        // transferError and then transferFinished.
        dispatchFinished(task, task.audio, result);
    }
}

package com.velvadex.android.thread;

/**
 * The started background thread (with its own looper) on which sensor notifications and
 * their delayed retries run.
 */
public class NotificationThread extends BackgroundThread {

    private static NotificationThread instance = null;

    private NotificationThread() {
        super();
        setName("NotificationThread");
    }

    public static synchronized NotificationThread getInstance() {
        if (instance == null) {
            instance = new NotificationThread();
            instance.start();
        }
        return instance;
    }
}

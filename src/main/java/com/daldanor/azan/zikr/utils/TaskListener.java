package com.daldanor.azan.zikr.utils;

/**
 * Lifecycle callbacks. onProgress and onUpdate carry a code chosen by the caller.
 */
public interface TaskListener {

    void onPlaybackPaused();

    void onProgress(int code, int progress);

    void onUpdate(int code, int total, int progress);

    /**
     * On finish event
     */
    void onFinish();

    /**
     * On cancel event
     */
    void onCancel();
}

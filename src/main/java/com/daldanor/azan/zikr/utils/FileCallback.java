/*
 * Reports progress as a percentage for an output file, then either completion with a duration or
 * failure for an AudioItem.
 */
package com.daldanor.azan.zikr.utils;

import com.daldanor.azan.zikr.model.AudioItem;

import java.io.File;

public interface FileCallback {
    void onProgress(int percentage, File outputFile);
    void onCompleted(AudioItem audioItem, int duration, File outputFile);
    void onFailed(AudioItem audioItem);
}

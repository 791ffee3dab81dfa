package com.daldanor.azan.zikr.utils;

/**
 * The audio file types the app lists and plays: the file picker's extensions and the downloaded
 * ".mp3". AppUtils.isSupportedMediaFile matches a file's extension against these names.
 */
public enum MediaFormat {
    MP3, WAV, OGG, AMR
}

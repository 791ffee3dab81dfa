/*
 * Three storage modes, each paired with a fixed int code returned by getCode.
 */
package com.daldanor.azan.zikr.utils;

public enum StorageMode {
    EXTERNAL(1), NONE(2), RAW(3);

    int code;

    StorageMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}

package com.daldanor.azan.zikr.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One audio of a library category, read through Gson from the keys name_ar, name_en and path.
 * The path is relative to the server's domain; its last segment is the local file name.
 */
public class AudioItem {

    @SerializedName("name_ar")
    @Expose
    private String nameAr;
    @SerializedName("name_en")
    @Expose
    private String nameEn;
    @SerializedName("path")
    @Expose
    private String path;

    public String getNameAr() {
        return nameAr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getPath() {
        return path;
    }

}

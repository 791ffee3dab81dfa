/*
 * Gson model for a zikr category: the type_id, name_ar and name_en keys map to the fields, and
 * with no setters the values come only from deserialization.
 */
package com.daldanor.azan.zikr.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ZikrCategory {

    @SerializedName("type_id")
    @Expose
    private Integer typeId;
    @SerializedName("name_ar")
    @Expose
    private String nameAr;
    @SerializedName("name_en")
    @Expose
    private String nameEn;

    public Integer getTypeId() {
        return typeId;
    }

    public String getNameAr() {
        return nameAr;
    }

    public String getNameEn() {
        return nameEn;
    }

}

/*
 * Declares three server endpoints, resolved against the base URL set in ApiClient: a version check
 * returning plain text, a form POST that lists audios for a numeric type, and a POST that lists
 * audio types.
 */
package com.daldanor.azan.zikr.api;

import java.util.List;

import com.daldanor.azan.zikr.model.AudioItem;
import com.daldanor.azan.zikr.model.ZikrCategory;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Client interface for the server APIs
 */
public interface RetrofitCalls {

    @GET("azan/version.php")
    Call<String> updateCheck();

    @FormUrlEncoded
    @POST("azan/api/v1/get_audios_by_type.php")
    Call<List<AudioItem>> getAudiosByType(
            @Field("type") int type);

    @POST("azan/api/v1/get_audio_types.php")
    Call<List<ZikrCategory>> getAudiosTypes();
}

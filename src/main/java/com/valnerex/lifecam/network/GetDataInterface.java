/*
 * Declares the Retrofit calls the app makes: a version check, a device lookup by id, the server
 * time and the weather at a coordinate. Every call returns a raw ResponseBody, so callers read and
 * parse the JSON themselves.
 */
package com.valnerex.lifecam.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GetDataInterface {

    /**
     * Posts {"Name", "Version"} as JSON. The answer is {"result": "success"} for the current
     * version.
     */
    @POST("api/version")
    Call<ResponseBody> checkValidation(@Body RequestBody body);

    /**
     * Answers {"IsValid": true, "EmployeeInfo": {...}} for a registered device, else
     * {"IsValid": false}.
     */
    @GET("api/employee")
    Call<ResponseBody> checkValidUser(@Query("imei") String imei);

    /**
     * The server's date and time as a JSON string.
     */
    @GET("api/time")
    Call<ResponseBody> getServerTime();

    /**
     * All four query values go as strings, so the caller formats the coordinates and supplies the
     * key and units.
     */
    @GET("data/2.5/weather")
    Call<ResponseBody> getWeather(@Query("lat") String lat, @Query("lon") String lon,
                                  @Query("appid") String appid, @Query("units") String units);
}

/*
 * Builds a new Retrofit for one of two base URLs on every call; nothing is cached, so each caller
 * gets its own instance.
 */
package com.valnerex.lifecam.network;

import retrofit2.Retrofit;

public class RetrofitInstance {

    /**
     * The company server ("ONE") and the weather API ("TWO"). Both point at the stub server on
     * this machine (stubs/, see README).
     */
    public static final String BASE_URL_ONE = "http://localhost:8765/";
    public static final String BASE_URL_TWO = "http://localhost:8765/";

    /**
     * Any name but "TWO" selects BASE_URL_ONE, and a null name throws NullPointerException from
     * equals.
     */
    public static Retrofit getRetrofitInstance(String server) {
        return new Retrofit.Builder()
                .baseUrl(server.equals("TWO") ? BASE_URL_TWO : BASE_URL_ONE)
                .build();
    }
}

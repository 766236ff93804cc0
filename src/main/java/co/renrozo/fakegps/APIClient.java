/*
 * Lazily builds one Retrofit client for the backend, with a Gson converter and a default OkHttp
 * client, and caches it in a static field. The activity creates Endpoints calls from it.
 */
package co.renrozo.fakegps;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {
    private static Retrofit serviceClient;

    public static Retrofit getInstance() {
        if (serviceClient == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // The base URL comes from the fakegps.backend system property and falls back to the
            // fixed default when that property is unset.
            String endpoints = System.getProperty("fakegps.backend", "https://backend.example");

            serviceClient = new Retrofit.Builder()
                    .baseUrl(endpoints)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
        }
        return serviceClient;
    }
}

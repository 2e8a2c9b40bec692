/*
 * Builds Retrofit clients for the app's API, and each call creates a new Retrofit and a new
 * OkHttpClient with nothing cached between calls. Overloads choose between the default base URL
 * and a given one, plain Gson and Gson with one custom type adapter, and the default read timeout
 * and a given one. Every base URL passes through server, which can send all traffic to another
 * host through a system property. Every client carries a NetworkConnectionInterceptor, so requests
 * fail before sending when the phone is offline.
 */
package com.lanvitro.remote.retrofit;

import android.content.Context;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitInstance {
    private static final String API_LOCATION = "https://api-dev.service.example/api/";
    public static final String API_LOCATION_HEATING = "https://heating.service.example/api/";
    /**
     * Timeouts are in seconds: 10 to connect and 20 to read, unless an overload passes its own
     * read timeout.
     */
    private final static int DEFAULT_CONNECT_TIMEOUT = 10;
    private final static int DEFAULT_READ_TIMEOUT = 20;

    private RetrofitInstance() {
    }

    /**
     * With the system property lanvitro.server set (e.g. http://127.0.0.1:8080/), https://HOST/PATH
     * becomes that server's HOST/PATH; unset, the URL stays as it is.
     */
    private static String server(String url) {
        String server = System.getProperty("lanvitro.server");
        // Everything after :// is appended to the property value. For example, a property of S/
        // and a URL with host h and path api/ gives S/h/api/. The property needs its own trailing
        // slash to keep the host separate from the server part.
        return server == null ? url : server + url.substring(url.indexOf("://") + 3);
    }

    /**
     * Gson accepts only serializers, deserializers, instance creators or type adapters here and
     * throws IllegalArgumentException for any other object. The adapter applies only to the given
     * type; other types use Gson's default reflection.
     */
    private static Converter.Factory createGsonConverter(Type type, Object typeAdapter) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(type, typeAdapter);
        return GsonConverterFactory.create(gsonBuilder.create());
    }

    public static Retrofit getRetrofitInstance(Context context, Type type, Object typeAdapter) {
        return new Retrofit.Builder()
                .baseUrl(server(API_LOCATION))
                .addConverterFactory(createGsonConverter(type, typeAdapter))
                .client(getOkHttpClient(context))
                .build();
    }

    /**
     * readTimeout is in seconds, like the defaults, and the connect timeout stays at 10 seconds.
     */
    public static Retrofit getRetrofitInstance(Context context, Type type, Object typeAdapter, int readTimeout) {
        return new Retrofit.Builder()
                .baseUrl(server(API_LOCATION))
                .addConverterFactory(createGsonConverter(type, typeAdapter))
                .client(getOkHttpClient(context, readTimeout))
                .build();
    }

    public static Retrofit getRetrofitInstance(Context context) {
        return new Retrofit.Builder()
                .baseUrl(server(API_LOCATION))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context))
                .build();
    }

    public static Retrofit getRetrofitInstance(Context context, int readTimeout) {
        return new Retrofit.Builder()
                .baseUrl(server(API_LOCATION))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context, readTimeout))
                .build();
    }

    /**
     * Takes any base URL, for example API_LOCATION_HEATING. The URL still goes through server, and
     * the client keeps the default timeouts.
     */
    public static Retrofit getRetrofitInstance(Context context, String apiUrlLocation) {
        return new Retrofit.Builder()
                .baseUrl(server(apiUrlLocation))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context))
                .build();
    }

    /**
     * Custom setup for parsing the json structure inside the object
     */
    public static Retrofit getRetrofitInstance(Context context, String apiUrlLocation, Type type, Object typeAdapter) {
        return new Retrofit.Builder()
                .baseUrl(server(apiUrlLocation))
                .addConverterFactory(createGsonConverter(type, typeAdapter))
                .client(getOkHttpClient(context))
                .build();
    }

    private static OkHttpClient getOkHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .addInterceptor(new NetworkConnectionInterceptor(context))
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    private static OkHttpClient getOkHttpClient(Context context, int readTimeout) {
        return new OkHttpClient.Builder()
                .addInterceptor(new NetworkConnectionInterceptor(context))
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
    }
}

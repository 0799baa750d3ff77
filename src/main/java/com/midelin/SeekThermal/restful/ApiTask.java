/*
 * Builds a Retrofit client for the account server and forwards each account call to it.
 * getInstance keeps one shared instance, built from the server address stored in AppPrefs, and
 * rebuilds it when the stored address no longer matches. Each public method passes its request and
 * callback straight to the matching endpoint.
 */
package com.midelin.SeekThermal.restful;

import android.content.Context;

import com.midelin.SeekThermal.AppPrefs;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The account server's REST calls. Each runs in the background and answers its callback on the
 * main thread.
 */
public class ApiTask {

    /**
     * Retrofit generates this interface's implementation; a void return with a trailing Callback
     * makes each call asynchronous.
     */
    interface AccountApi {
        @GET("/status")
        void status(Callback<ApiResponse> callback);

        @POST("/signin")
        void signIn(@Body SignInRequest request, Callback<ApiResponse> callback);

        @POST("/forgot_password")
        void forgotPassword(@Body ForgotPasswordRequest request, Callback<ApiResponse> callback);

        @POST("/users")
        void createUser(@Body SignUpRequest request, Callback<ApiResponse> callback);

        @POST("/profile")
        void updateProfile(@Body ProfileUpdateRequest request, Callback<ApiResponse> callback);
    }

    /**
     * Shared by all callers; it is read and replaced only inside the synchronized getInstance.
     */
    private static ApiTask instance;

    private final String endpoint;
    private final AccountApi api;

    private ApiTask(String endpoint) {
        this.endpoint = endpoint;
        // The adapter is built once per address, so every call made through this instance goes to
        // the same endpoint.
        api = new RestAdapter.Builder().setEndpoint(endpoint).build().create(AccountApi.class);
    }

    /**
     * One instance per server address; a changed address setting gives a new one.
     */
    public static synchronized ApiTask getInstance(Context context) {
        // Uses the given address when no server address is stored. The setting is read again on
        // every call, so a change takes effect at the next getInstance.
        String endpoint = AppPrefs.serverUrl(context, "https://sdl.thermal.com/api");
        // The address is compared by value. An instance already handed out keeps using its old
        // address.
        if (instance == null || !instance.endpoint.equals(endpoint)) {
            instance = new ApiTask(endpoint);
        }
        return instance;
    }

    public void status(Callback<ApiResponse> callback) {
        api.status(callback);
    }

    public void signIn(SignInRequest request, Callback<ApiResponse> callback) {
        api.signIn(request, callback);
    }

    public void forgotPassword(ForgotPasswordRequest request, Callback<ApiResponse> callback) {
        api.forgotPassword(request, callback);
    }

    public void createUser(SignUpRequest request, Callback<ApiResponse> callback) {
        api.createUser(request, callback);
    }

    public void updateProfile(ProfileUpdateRequest request, Callback<ApiResponse> callback) {
        api.updateProfile(request, callback);
    }
}

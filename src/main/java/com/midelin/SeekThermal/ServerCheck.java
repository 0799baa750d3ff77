/*
 * Asks the account server for its status through ApiTask and reports the answer to a callback:
 * true only when the reply's status is "success", false for any other status or a failed request.
 */
package com.midelin.SeekThermal;

import android.content.Context;

import com.midelin.SeekThermal.restful.ApiResponse;
import com.midelin.SeekThermal.restful.ApiTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the account server whether it is up; the answer comes on the main thread.
 */
public class ServerCheck {

    public interface ServerCheckCallback {
        void onResult(boolean isAvailable);
    }

    public static void check(Context context, final ServerCheckCallback callback) {
        ApiTask.getInstance(context).status(new Callback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                // Comparing as "success".equals(...) means a missing status gives false instead of
                // throwing.
                callback.onResult("success".equals(apiResponse.status));
            }

            @Override
            public void failure(RetrofitError error) {
                // A network or HTTP error counts as unavailable rather than being passed on.
                callback.onResult(false);
            }
        });
    }
}

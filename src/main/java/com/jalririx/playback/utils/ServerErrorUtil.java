/*
 * Turns a failed Retrofit response into the message field of its JSON error body, and returns null
 * when there is no response or the code is 200 or 201.
 */
package com.jalririx.playback.utils;

import com.google.gson.Gson;

import retrofit2.Response;

public class ServerErrorUtil {
    private static final Gson gson = new Gson();

    public static String getServerMessage(Response response){
        if (response == null){
            return null;
        }
        try {
            if (response.code() == 200 || response.code() == 201){
                return null;
            } else {
                return gson.fromJson(response.errorBody().string(),ServerErrorMessage.class).message;
            }
        } catch (Exception e){
            // If the error body cannot be read or parsed as JSON, the HTTP status message is
            // returned instead.
            return response.message();
        }
    }

    public static final class ServerErrorMessage {
        private String message;
    }
}

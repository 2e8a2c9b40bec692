package com.lanvitro.remote.retrofit;

import java.io.IOException;

/**
 * Thrown by NetworkConnectionInterceptor when the phone has no validated network; the message is
 * the text shown to the user.
 */
public class NetworkConnectionException extends IOException {

    /**
     * Being an IOException, it reaches Retrofit's onFailure like any other network failure.
     */
    public NetworkConnectionException(String message) {
        super(message);
    }
}

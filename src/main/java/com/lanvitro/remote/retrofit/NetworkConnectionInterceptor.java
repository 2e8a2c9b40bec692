/*
 * Checks, before every OkHttp request, that the phone has a validated internet connection, and
 * aborts the request with a NetworkConnectionException when it does not. The VPN check runs only
 * on that failure path, where it chooses between a VPN message and a plain no-network message from
 * string resources. A connected request passes on unchanged.
 */
package com.lanvitro.remote.retrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.lanvitro.remote.R;
import com.lanvitro.remote.utils.Utils;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkConnectionInterceptor implements Interceptor {

    private static final String TAG = NetworkConnectionInterceptor.class.getSimpleName();

    private final Context context;

    public NetworkConnectionInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!isConnected()) {
            String errorMsg;
            if (isUsingVPN()) {
                errorMsg = context.getString(R.string.alert_vpn);
            } else {
                errorMsg = context.getString(R.string.alert_no_network_2);
            }
            throw new NetworkConnectionException(errorMsg);
        }
        // newBuilder().build() produces a request with the same values, which is then passed down
        // the chain.
        Request request = chain.request().newBuilder().build();
        return chain.proceed(request);
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // Both INTERNET and VALIDATED are required, so a network that exists but has not passed
        // the system's connectivity check counts as offline. When there is no active network the
        // capabilities are null and the result is false.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // A VPN shows up as an active "tun0" interface
    public boolean isUsingVPN() {
        List<String> networks = new ArrayList<>();
        try {
            // If the interface list cannot be read, including a null list that makes
            // Collections.list throw, the error is logged. The result is then false unless tun0
            // was already collected before the failure.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    networks.add(networkInterface.getName());
            }
        } catch (Exception ex) {
            Utils.log(null, Log.ERROR, TAG, "deserialize: " + ex.getMessage());
        }
        return networks.contains("tun0");
    }
}

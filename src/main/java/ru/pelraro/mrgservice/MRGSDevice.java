/*
 * Reports whether the device has a connected network, using the application context that
 * MRGService stores; one shared instance serves every caller.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device the SDK runs on, read through the context that MRGService keeps.
 */
public class MRGSDevice {

    private static final MRGSDevice instance = new MRGSDevice();

    public static MRGSDevice instance() {
        return instance;
    }

    /**
     * 1 when a network is connected, 0 when none is.
     */
    public int getReachability() {
        // getContext stays null until MRGService.onStart has run once, so calling this earlier
        // throws a NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) MRGService.instance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? 1 : 0;
    }
}

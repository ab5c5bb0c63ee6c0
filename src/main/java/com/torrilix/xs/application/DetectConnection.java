/*
 * Reports whether the device has an active network that is both available and connected, by asking
 * the system ConnectivityManager.
 */
package com.torrilix.xs.application;

import android.content.Context;
import android.net.ConnectivityManager;

public class DetectConnection {
    /**
     * 检查当前网络是否可用
     */
    public static boolean checkInternetConnection(Context context) {
       ConnectivityManager con=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return  (con.getActiveNetworkInfo() != null && con.getActiveNetworkInfo().isAvailable()
                && con.getActiveNetworkInfo().isConnected());
    }

}

/*
 * Checks whether the device's active network is of a type the caller allows, given as a bitmask of
 * the CONNECTION_FLAG_ values; it answers false when there is no active network or no allowed type
 * matches.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkConnectivity {
    private static String TAG = "NetworkConnectivity";

    /**
     * One bit per network type, combined with |; for example WIFI | MOBILE is 32 | 4 = 36.
     */
    public static int CONNECTION_FLAG_BLUETOOTH = 1;
    public static int CONNECTION_FLAG_ETHERNET  = 1<<1;
    public static int CONNECTION_FLAG_MOBILE    = 1<<2;
    public static int CONNECTION_FLAG_MOBILE_DUN= 1<<3;
    public static int CONNECTION_FLAG_VPN       = 1<<4;
    public static int CONNECTION_FLAG_WIFI      = 1<<5;
    public static int CONNECTION_FLAG_WIMAX     = 1<<6;

    /**
     * Exceptions from the service lookup reach the caller; HTTP_fetcher reports them as download
     * errors.
     */
    public static boolean isConnectionMatching(Context context, int flags) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active.
        if (info == null) {
            return false;
        } else {
            // Is VPN available? TYPE_VPN is looked up by reflection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class<?> cm = connectivity.getClass();
                try {
                    // TYPE_VPN is a static field, so getInt takes null as the instance.
                    int TYPE_VPN = cm.getDeclaredField("TYPE_VPN").getInt(null);
                    if ((CONNECTION_FLAG_VPN & flags) != 0) {
                        if (info.getType() == TYPE_VPN) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    FnPLog.e(TAG, "Could not fetch TYPE_VPN value from " + cm.getSimpleName());
                }
            }

            // Example: flags 36 with an active Wi-Fi network returns true, while the same flags
            // with an Ethernet network fall through to false.
            if (((CONNECTION_FLAG_BLUETOOTH & flags) != 0) &&
                info.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                return true;
            else if (((CONNECTION_FLAG_ETHERNET & flags) != 0) &&
                    info.getType() == ConnectivityManager.TYPE_ETHERNET)
                return true;
            else if (((CONNECTION_FLAG_MOBILE & flags) != 0) &&
                    info.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
            else if (((CONNECTION_FLAG_MOBILE_DUN & flags) != 0) &&
                    info.getType() == ConnectivityManager.TYPE_MOBILE_DUN)
                return true;
            else if (((CONNECTION_FLAG_WIFI & flags) != 0) &&
                    info.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else if (((CONNECTION_FLAG_WIMAX & flags) != 0) &&
                    info.getType() == ConnectivityManager.TYPE_WIMAX)
                return true;
        }

        // Also reached with flags 0, since no bit can match.
        return false;
    }
}

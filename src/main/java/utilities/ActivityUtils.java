package utilities;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wi-Fi hotspot (access point) state and switch, through the platform's hidden WifiManager
 * methods. Where the platform refuses or lacks them, the hotspot counts as off.
 */
public class ActivityUtils {

    /**
     * The platform's WIFI_AP_STATE_* values in their order, 10 to 14.
     */
    public enum WifiApState {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiApState getWifiApState(Context context) {
        try {
            Method method = WifiManager.class.getMethod("getWifiApState");
            int state = (Integer) method.invoke(getWifiManager(context)) - 10;
            if (state >= 0 && state < WifiApState.values().length)
                return WifiApState.values()[state];
        } catch (Throwable e) {
            Log.d("ActivityUtils", e.toString());
        }
        return WifiApState.WIFI_AP_STATE_DISABLED;
    }

    public static boolean isHotspotEnabled(Context context) {
        return getWifiApState(context) == WifiApState.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Switches the hotspot with the saved configuration; newer platforms refuse, and then nothing
     * changes.
     */
    public static void setHotspotEnabled(Context context, boolean enabled) {
        try {
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(getWifiManager(context), null, enabled);
        } catch (Throwable e) {
            Log.d("ActivityUtils", e.toString());
        }
    }
}

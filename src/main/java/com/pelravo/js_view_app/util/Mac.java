/*
 * Reads the hardware addresses of the wired and wireless interfaces as colon-separated lowercase
 * hex, returning an empty string when none can be found. getWifiMac tries WifiManager first and
 * falls back to the same interface lookup that getWireMac uses.
 */
package com.pelravo.js_view_app.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;

public class Mac {
    public static final String TAG = "Mac";
    // Android 6.0 起 WifiInfo 不再给出真实 mac，返回此固定值
    public static final String FAKE_MAC = "02:00:00:00:00:00";

    /**
     * 有线网卡 (eth0) mac 地址，取不到时返回 ""
     */
    public static String getWireMac(Context context) {
        // The address comes from the eth0 interface alone.
        return getInterfaceMac("eth0");
    }

    /**
     * 无线网卡 mac 地址：先取 WifiInfo，取不到真实值时读 wlan0
     */
    public static String getWifiMac(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // Null, empty and the placeholder value all fall through to the wlan0 lookup; a real
            // value is lowercased to match getInterfaceMac's format.
            if (mac != null && !mac.isEmpty() && !FAKE_MAC.equals(mac)) {
                return mac.toLowerCase();
            }
        } catch (Exception e) {
            Log.e(TAG, "getWifiMac failed", e);
        }
        return getInterfaceMac("wlan0");
    }

    /**
     * Returns "" when the interface is absent, has no address or the lookup throws; e.g. bytes 00
     * 1A 2B 3C 4D 5E give "00:1a:2b:3c:4d:5e".
     */
    public static String getInterfaceMac(String name) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(name);
            byte[] addr = ni == null ? null : ni.getHardwareAddress();
            if (addr == null || addr.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : addr) {
                // A separator goes before every pair except the first.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "get mac of " + name + " failed", e);
            return "";
        }
    }
}

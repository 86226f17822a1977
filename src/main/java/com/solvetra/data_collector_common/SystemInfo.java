/*
 * Reads device facts: a system property by key, and a hardware MAC address. Lookups that find
 * nothing give an empty string rather than null. Errors along the way are logged.
 */
package com.solvetra.data_collector_common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

public class SystemInfo {
    public static final String TAG = "SystemInfo";

    /**
     * 读取系统属性 (android.os.SystemProperties.get)，取不到时返回 ""
     */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is not public API, so get(key, default) is reached by reflection;
            // the default makes an unset key return the same empty result as a failed lookup.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.e(TAG, "getSystemProperty " + key + " failed", e);
            return "";
        }
    }

    /**
     * 设备 mac 地址 (xx:xx:xx:xx:xx:xx)：有线网卡优先，其次无线网卡
     */
    public static String getMacAddress(Context context) {
        // Tries the wired interface first, then the wireless one; an absent interface, an empty
        // address or an exception moves on to the next name.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] addr = ni == null ? null : ni.getHardwareAddress();
                if (addr != null && addr.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : addr) {
                        // The mask b & 0xff stops sign extension: byte 0xff would otherwise format
                        // as ffffffff, and masked it gives ff, so bytes 0x0a, 0xff yield 0a:ff.
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "getMacAddress " + name + " failed", e);
            }
        }
        // Last resort when neither interface gives an address: the Wi-Fi connection info, where a
        // null at any step ends in an empty string.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}

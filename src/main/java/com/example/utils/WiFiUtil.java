/*
 * Drives the system WifiManager to switch Wi-Fi on and off, connect by SSID with or without a
 * password, look up and remove saved networks, scan, and read the current connection. Saved
 * networks are found by comparing their SSID with the given name wrapped in double quotes, the
 * same form written into new configurations. Connecting first turns Wi-Fi on if needed, then
 * disconnects, enables the chosen network id while disabling the others, and reconnects. Failures
 * show a short centered toast and return false or -1.
 */
package com.example.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WiFiUtil {
    private Context mContext = null;
    private WifiManager mWiFiManager = null;
    /**
     * Results of the last scan; stays an empty list until a scan runs with Wi-Fi enabled.
     */
    private List<ScanResult> mWiFiList = new ArrayList<ScanResult>();
    private WifiInfo mWiFiInfo;
    // 几个状态的常量
    public static final int WIFI_STATE_DISABLING = 0;
    /**
     * These match the numbers WifiManager.getWifiState returns, so checkState results can be
     * compared with them, as getConfigWiFiList does.
     */
    public static final int WIFI_STATE_DISABLED = 0x00000001;
    public static final int WIFI_STATE_ENABLING = 0x00000002;
    public static final int WIFI_STATE_ENABLED = 0x00000003;
    public static final int WIFI_STATE_UNKNOWN = 0x00000004;

    public WiFiUtil(Context context) {
        mContext = context;
        mWiFiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    public void open() {
        // If Wi-Fi isn't enable,will open it
        if (!mWiFiManager.isWifiEnabled()) {
            mWiFiManager.setWifiEnabled(true);
        }
    }

    // 通过创建的配置文件连接
    public boolean connect(String networkSSID) {

        // If Wi-Fi isn't enable,will open it
        if (!mWiFiManager.isWifiEnabled()) {
            // setWifiEnabled only requests the change, so the saved-network lookups below may
            // still see Wi-Fi switching on.
            mWiFiManager.setWifiEnabled(true);
        }
        
        // If the Net work isn't exit
        if (!isConfigured(networkSSID)) {
            showToast(mContext, "Authentication error!");
            return false;
        } else {
            int netId = -1;
            // Keeps the last matching entry, so with duplicate SSIDs the later id wins.
            for (WifiConfiguration WPF : mWiFiManager.getConfiguredNetworks()) {
                if (WPF.SSID != null && WPF.SSID.equals("\"" + networkSSID + "\"")) {
                    netId = WPF.networkId;
                }
            }
            mWiFiManager.disconnect();
            // Passing true disables every other saved network, so the device attaches to this one.
            mWiFiManager.enableNetwork(netId, true);
            mWiFiManager.reconnect();
            return true;
        }
    }

    // 通过SSID和密码连接Wi-Fi
    public boolean connect(String networkSSID, String networkPass) {

        // If Wi-Fi isn't enable,will open it
        if (!mWiFiManager.isWifiEnabled()) {
            mWiFiManager.setWifiEnabled(true);
        }
        
        // Create the WiFi net work configuration
        WifiConfiguration wifiCong = new WifiConfiguration();
        // Both values go in quotes, as WifiConfiguration expects for plain text; Home and abc12345
        // become "Home" and "abc12345".
        wifiCong.SSID = String.format("\"%s\"", networkSSID);
        wifiCong.preSharedKey = String.format("\"%s\"", networkPass);

        // If the Net work isn't exit
        int netId = -1;
        List<WifiConfiguration> ListTemp = mWiFiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is still being switched on: then nothing is configured yet.
        if (ListTemp == null) {
            ListTemp = new ArrayList<WifiConfiguration>();
        }
        // A saved match reuses its id and stops, leaving its stored password as is; otherwise the
        // last pass, for example i equal to 2 in a three-entry list, adds the new configuration.
        for (int i = 0; i < ListTemp.size(); i++) {
            if (ListTemp.get(i).SSID != null && ListTemp.get(i).SSID.equals("\"" + networkSSID + "\"")) {
                netId = ListTemp.get(i).networkId;
                break;
            } else if (i + 1 == ListTemp.size()) {
                netId = mWiFiManager.addNetwork(wifiCong);
            }
        }
        // An empty list never enters the loop, so the network is added here.
        if (ListTemp.isEmpty()) {
            netId = mWiFiManager.addNetwork(wifiCong);
        }

        // If the Password is invalid
        if (-1 == netId) {
            showToast(mContext, "Authentication error!");
            return false;
        } else {
            mWiFiManager.disconnect();
            mWiFiManager.enableNetwork(netId, true);
            mWiFiManager.reconnect();
            return true;
        }

    }

    // Check if the net work is configuration
    public boolean isConfigured(String networkSSID) {

        List<WifiConfiguration> configured = mWiFiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off or still being switched on.
        if (configured == null) {
            return false;
        }
        for (WifiConfiguration WPF : configured) {
            if (WPF.SSID != null && WPF.SSID.equals("\"" + networkSSID + "\"")) {
                return true;
            }
        }
        return false;
    }

    // Get the ID of the networkSSID is exit
    public int getConfiguredID(String networkSSID) {

        // Shows a toast and returns -1 when the SSID is not saved; otherwise returns the id of the
        // last matching entry.
        int netId = -1;
        if (!isConfigured(networkSSID)) {
            showToast(mContext, "The Net work is not configured!");
            return netId;
        }
        netId = -1;

        for (WifiConfiguration WPF : mWiFiManager.getConfiguredNetworks()) {
            if (WPF.SSID != null && WPF.SSID.equals("\"" + networkSSID + "\"")) {
                netId = WPF.networkId;
            }
        }
        return netId;
    }

    // Cancel is already configuration
    public boolean CancelConfigured(String networkSSID) {

        // Determine whether the network is exit,if exit,it`s ID is netId
        if (!isConfigured(networkSSID)) {
            showToast(mContext, "The Net work is not configured!");
            return false;
        } else {
            // Returns true once the SSID is found, whatever removeNetwork reports.
            mWiFiManager.removeNetwork(getConfiguredID(networkSSID));
            return true;
        }

    }

    public void close() {
        if (mWiFiManager.isWifiEnabled()) {
            mWiFiManager.setWifiEnabled(false);
        }
    }

    // Get Wi-Fi state
    public int checkState() {
        return mWiFiManager.getWifiState();

    }

    // Scan all access points
    private void Scan() {
        // startScan only starts a scan, so getScanResults right after it gives the results of the
        // latest finished scan.
        if (!mWiFiManager.isWifiEnabled()) {
            showToast(mContext, "Please turn on WiFi firstly!");
        } else {
            mWiFiManager.startScan();
            mWiFiList = mWiFiManager.getScanResults();
        }
    }

    // Get Wi-Fi information
    private List<ScanResult> getWiFiList() {
        return mWiFiList;
    }

    /**
     * With Wi-Fi off this shows a toast and returns the previous results, initially an empty list.
     */
    public List<ScanResult> getAllWiFiList() {
        Scan();
        return getWiFiList();
    }

    // Obtain all WiFi access points of current configuration
    public List<WifiConfiguration> getConfigWiFiList() {

        List<WifiConfiguration> WiFiConfigList = new ArrayList<WifiConfiguration>();
        if (checkState() == WIFI_STATE_ENABLED) {
            Scan();
            WiFiConfigList = mWiFiManager.getConfiguredNetworks();
        }
        return WiFiConfigList;
    }

    // 获取当前Wi-Fi连接
    public WifiInfo getCurrentConnection() {
        mWiFiInfo = mWiFiManager.getConnectionInfo();
        return mWiFiInfo;
    }

    // 获取当前Wi-FiSSID
    public String getCurrentWiFiSSID() {
        mWiFiInfo = getCurrentConnection();
        // The system returns the SSID quoted when it decodes as text, e.g. "Home", not the bare
        // name that connect takes.
        return mWiFiInfo.getSSID();
    }

    private void showToast(Context context, String desc) {
        Toast ToastTemp = Toast.makeText(context, desc, Toast.LENGTH_SHORT);
        ToastTemp.setGravity(Gravity.CENTER, 0, 0);
        ToastTemp.show();
    }
}

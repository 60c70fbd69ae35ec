package com.ixbenix.rsda.utilities;

/**
 * Holds the app version and device values that MyApplication sets at start.
 */
public class DeviceManager {
    private static DeviceManager instance;

    private String appVersionName;
    private String appVersionCode;
    private String deviceOS;
    private int deviceApiLevel;
    private String deviceModel;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setDeviceApiLevel(int deviceApiLevel) {
        this.deviceApiLevel = deviceApiLevel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}

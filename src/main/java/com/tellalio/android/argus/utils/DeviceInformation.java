/*
 * Collects a lower-cased model description, the hardware name and the Bluetooth adapter name once
 * per process behind a lazily created singleton. VALUE_UNKNOWN stands in for anything the platform
 * does not supply, so every getter returns non-null.
 */
package com.tellalio.android.argus.utils;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Locale;

public final class DeviceInformation {

    public static final String VALUE_UNKNOWN = "Unknown";
    private static final String LOG_TAG = "DeviceInformation";

    private final String mDeviceModel;
    private final String mDeviceHardware;
    private final String mDeviceName;

    /**
     * Falls back to VALUE_UNKNOWN when there is no Bluetooth adapter, when it reports a null name,
     * or when the call throws; a throw is also logged as a warning.
     */
    public static String extractDeviceName() {
        String deviceName;
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (null != myDevice) {
                deviceName = myDevice.getName();
            } else {
                deviceName = VALUE_UNKNOWN;
            }
            if (null == deviceName) {
                deviceName = VALUE_UNKNOWN;
            }
        } catch (Throwable t) {
            deviceName = VALUE_UNKNOWN;
            Log.w(LOG_TAG, "Could not extract device name!", t);
        }
        return deviceName;
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it, then appends the brand
     * when it differs from the manufacturer. For example, manufacturer Foo, model Z5 and brand Bar
     * give "foo z5 (brand: bar)", while manufacturer Foo, model Foo One and brand Foo give "foo
     * one".
     */
    private  DeviceInformation() {
        String deviceModel = VALUE_UNKNOWN;
        String manufacturer = Build.MANUFACTURER;
        final String brand = Build.BRAND;
        String model = Build.MODEL;
        if (null != model) {
            model = model.toLowerCase(Locale.US);
            if (null != manufacturer) {
                manufacturer = manufacturer.toLowerCase(Locale.US);
                if (model.startsWith(manufacturer)) {
                    deviceModel = model;
                } else {
                    deviceModel = manufacturer + " " + model;
                }
            } else {
                deviceModel = model;
            }
        }
        if (null != brand) {
            final String brandLoverCase = brand.toLowerCase(Locale.US);
            if ((null == manufacturer) || !brandLoverCase.equals(manufacturer)) {
                 deviceModel += " (brand: " + brandLoverCase + ")";
            }
        }
        mDeviceModel = deviceModel;
        mDeviceHardware = Build.HARDWARE != null ? Build.HARDWARE : VALUE_UNKNOWN;
        mDeviceName = extractDeviceName();
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads, and the inner check stops two threads that both pass the first check from each
     * constructing one. Values are captured once, so a later change such as a renamed Bluetooth
     * adapter is not reflected.
     */
    private volatile static DeviceInformation sInstance;
    @NonNull
    public static final DeviceInformation getInstance() {
        if (null == sInstance) {
            synchronized (DeviceInformation.class) {
                if (null == sInstance) {
                    sInstance = new DeviceInformation();
                }
            }
        }
        return sInstance;
    }

    @NonNull
    public String getDeviceHardware() {
        return mDeviceHardware;
    }

    @NonNull
    public String getDeviceModel() {
        return mDeviceModel;
    }

    @NonNull
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("\n{\n");
        sb.append("  DeviceName = '").append(mDeviceName).append("'");
        sb.append(",\n  DeviceModel = '").append(mDeviceModel).append("'");
        sb.append(",\n  DeviceHardware = '").append(mDeviceHardware).append("'");
        sb.append("\n}");
        return sb.toString();
    }
}

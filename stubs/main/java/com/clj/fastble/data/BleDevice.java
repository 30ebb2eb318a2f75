// Replacement of FastBle (no registry serves it): a scanned device, its name and MAC.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }
}

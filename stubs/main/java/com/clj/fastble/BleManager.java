// Replacement of FastBle (no registry serves it), written from the app's calls on Android's Bluetooth LE API:
// scan (with a timeout, each device reported once), connect, notify, write and disconnect, every callback on
// the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final long SCAN_TIME_OUT = 10000;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Application application;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeOut = this::cancelScan;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        application = app;
    }

    /**
     * The argument is ignored and the call only returns this; in FastBle, enableLog switches the
     * library's logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Both arguments are ignored here. FastBle uses them to retry a failed connection that many
     * times at that interval, while in this stub a failed connect goes straight to onConnectFail.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /**
     * The timeout is ignored here. FastBle fails operations that get no answer within it, while
     * this stub waits for the GATT callback with no time limit.
     */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void scan(BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            callback.onScanFinished(new ArrayList<>());
            return;
        }
        scanResults.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> found(this, result));
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(scanTimeOut, SCAN_TIME_OUT);
    }

    private void found(ScanCallback from, ScanResult result) {
        if (from != scanCallback) {
            return;
        }
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(result.getDevice().getAddress())) {
                return;
            }
        }
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        BleDevice device = new BleDevice(result.getDevice(), name != null ? name : result.getDevice().getName());
        scanResults.add(device);
        bleScanCallback.onScanning(device);
    }

    public void cancelScan() {
        handler.removeCallbacks(scanTimeOut);
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        BleScanCallback callback = bleScanCallback;
        bleScanCallback = null;
        callback.onScanFinished(new ArrayList<>(scanResults));
    }

    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        disconnect(device);
        Link link = new Link(device, callback);
        links.put(device.getMac(), link);
        callback.onStartConnect();
        link.gatt = device.getDevice().connectGatt(application, false, link);
        return link.gatt;
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Link link = links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCCD);
        if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support notify")));
            return;
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        link.gatt.writeDescriptor(descriptor);
    }

    /**
     * By default, FastBle splits data into 20-byte packets, writes them one after another and
     * reports each packet with its index and the total count. This stub passes the whole array to
     * one writeCharacteristic call and reports success as packet 1 of 1.
     */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Link link = links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, writeUuid);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support write")));
            return;
        }
        link.writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!link.gatt.writeCharacteristic(characteristic)) {
            link.writeCallbacks.remove(characteristic.getUuid());
            handler.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt writeCharacteristic fail")));
        }
    }

    public void disconnect(BleDevice device) {
        Link link = links.remove(device.getMac());
        if (link != null) {
            link.close();
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean closed;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            try {
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        void close() {
            closed = true;
            gatt.disconnect();
            gatt.close();
            if (connected) {
                handler.post(() -> callback.onDisConnected(true, device, gatt, 0));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !closed) {
                links.remove(device.getMac());
                boolean wasConnected = connected;
                connected = false;
                handler.post(() -> {
                    if (wasConnected) {
                        callback.onDisConnected(false, device, g, status);
                    } else {
                        callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            connected = true;
            handler.post(() -> callback.onConnectSuccess(device, g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (notify != null) {
                handler.post(status == BluetoothGatt.GATT_SUCCESS ? notify::onNotifySuccess
                        : () -> notify.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
            byte[] value = characteristic.getValue();
            if (notify != null) {
                handler.post(() -> notify.onCharacteristicChanged(value));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback write = writeCallbacks.remove(characteristic.getUuid());
            byte[] value = characteristic.getValue();
            if (write != null) {
                handler.post(status == BluetoothGatt.GATT_SUCCESS ? () -> write.onWriteSuccess(1, 1, value)
                        : () -> write.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status)));
            }
        }
    }
}

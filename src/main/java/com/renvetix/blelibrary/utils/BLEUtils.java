/*
 * Keeps a single GATT link to a lock. connectLockByBLE closes any old link and connects. The
 * callback then discovers services, checks for the write and notify characteristics, and enables
 * notifications by writing the CCCD. Only a successful descriptor write reports the link as
 * connected. States go out as connect-state broadcasts through WLSAPI, and notifications go to
 * BLEService.onReceive. write sends frames once writeCharacteristic is set. gatt and
 * writeCharacteristic are static, so the process has one lock link at a time.
 */
package com.renvetix.blelibrary.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.renvetix.blelibrary.BLEService;
import com.renvetix.blelibrary.WLSAPI;

import java.util.UUID;

/**
 * function: 门锁的蓝牙GATT连接：连接、发现服务、打开通知，状态与数据通过 WLSAPI 的广播送出
 */
public class BLEUtils {

    /**
     * Frames are written to WRITE_UUID, and replies arrive as notifications on NOTIFY_UUID. 0x2902
     * is the standard Client Characteristic Configuration descriptor.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** 连接中：开始连接、已连上正在发现服务 */
    public static final int STATE_CONNECTING = 1;
    /**
     * Sent after the link is up and while services are being discovered.
     */
    public static final int STATE_DISCOVERING = 2;
    /** 连接成功（通知已打开） */
    public static final int STATE_CONNECTED = 7;
    /** 连接失败：断开、找不到服务、无法打开通知 */
    public static final int STATE_DISCONNECTED = 8;
    /**
     * Failure states share the connect-state broadcast with BLEService's -2 timeout.
     */
    public static final int STATE_NO_SERVICE = 9;
    public static final int STATE_NOTIFY_FAILED = 10;

    /**
     * The current link. Callbacks from any other BluetoothGatt are told apart by comparing with
     * it.
     */
    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic writeCharacteristic;

    public static void connectLockByBLE(Context context, BluetoothDevice device) {
        // Any previous link is closed first, so only one lock is connected at a time.
        disconnectBLE(context);
        sendState(STATE_CONNECTING);
        // autoConnect is false, so this is a direct attempt. The outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, callback);
    }

    public static void disconnectBLE(Context context) {
        BluetoothGatt old = gatt;
        // Cleared first: a link closed on purpose reports no state change.
        gatt = null;
        // Cleared together with gatt, so write returns false at once.
        writeCharacteristic = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    /**
     * 把一帧写给已连接的门锁，没有连接时返回false
     */
    public static boolean write(byte[] frame) {
        // writeCharacteristic is set only after discovery has found both characteristics.
        if (gatt == null || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(frame);
        // Returns whether the write was started. A false result makes BLEService send the timeout
        // state at once.
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    private static void sendState(int state) {
        WLSAPI.sendBroadcast(new Intent("com.renvetix.y.ble_connect_state_change")
                .putExtra("com.renvetix.y.ble_connect_state", state));
    }

    private static final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from a link that has already been replaced are dropped.
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendState(STATE_DISCOVERING);
                // Services are looked up only after discovery completes, in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Writes fail from here until the next connect. gatt is kept, so later callbacks
                // on it still pass the check above.
                writeCharacteristic = null;
                sendState(STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // All three must exist. Otherwise the link stays open and only STATE_NO_SERVICE is
            // reported.
            if (service == null || service.getCharacteristic(WRITE_UUID) == null
                    || service.getCharacteristic(NOTIFY_UUID) == null) {
                sendState(STATE_NO_SERVICE);
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
            // Both steps are needed. The local setting lets Android deliver notifications, and the
            // CCCD write asks the lock to send them.
            if (!g.setCharacteristicNotification(notify, true) || descriptor == null) {
                sendState(STATE_NOTIFY_FAILED);
                return;
            }
            // Stored before the descriptor write completes, so write works from this point on.
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The CCCD write is the only descriptor write here. STATE_CONNECTED is sent only when
            // it reports GATT_SUCCESS.
            sendState(status == BluetoothGatt.GATT_SUCCESS ? STATE_CONNECTED : STATE_NOTIFY_FAILED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Each notification's bytes are passed on unchanged. BLEService cancels its timeout
            // and broadcasts them.
            BLEService.onReceive(characteristic.getValue());
        }
    };
}

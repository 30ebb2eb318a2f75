// Stand-in for a Bluetooth lock device (no hardware here): a simulated BLE peripheral built on Robolectric's
// Bluetooth shadows. It is found by scans, accepts a GATT link with one service (a write and a notify
// characteristic), sees each write the app makes and answers through the notify characteristic with what
// its firmware (the subclass) computes from the written bytes.
package lockdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

public abstract class SimLock {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String mac;
    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID notifyUuid;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    SimLock(String name, String mac, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        this.name = name;
        this.mac = mac;
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
    }

    /** Puts the lock near the phone: Bluetooth on, advertising, ready to be linked. */
    public SimLock install(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -55, 0));
        return this;
    }

    /** What the lock answers to one written frame, or null for no answer. */
    abstract byte[] onWrite(byte[] value);

    /** A new link to the lock begins. */
    void onLink() {
    }

    private void onNewGatt(BluetoothGatt g) {
        gatt = g;
        onLink();
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = service(serviceUuid, writeUuid, notifyUuid);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(notifyUuid));
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Tap());
        main.post(() -> shadow.notifyConnection(mac));
    }

    static BluetoothGattService service(UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (writeUuid != null) {
            service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** Sends bytes to the app through a notify characteristic of the link. */
    void notifyApp(UUID service, UUID characteristic, byte[] value) {
        BluetoothGatt g = gatt;
        main.post(() -> {
            BluetoothGattCharacteristic c = g.getService(service).getCharacteristic(characteristic);
            c.setValue(value);
            app.onCharacteristicChanged(g, c);
        });
    }

    /** Forwards the link's callbacks to the app, handing each write to the firmware after its ack. */
    private final class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            byte[] answer = onWrite(value);
            if (answer != null) {
                notifyApp(serviceUuid, notifyUuid, answer);
            }
        }
    }
}

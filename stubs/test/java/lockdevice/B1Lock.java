// Stand-in for a B1 lock device (no hardware here), on Robolectric's Bluetooth shadows: it advertises a
// LOCK... name and answers the app's plaintext writes by their order, as a fresh lock does (initial key
// accepted, key changed, new key accepted, password set: 59 F0, 58 F0, 59 F0, 60 F0), then reports its
// battery. The app's B1 UUIDs and payloads are blank, so the service UUIDs here are this stand-in's own.
package lockdevice;

import java.util.UUID;

public class B1Lock extends SimLock {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final byte[][] ANSWERS = {{0x59, (byte) 0xF0}, {0x58, (byte) 0xF0}, {0x59, (byte) 0xF0}, {0x60, (byte) 0xF0}};

    public int writes;
    public int battery = 70;

    public B1Lock(String name, String mac) {
        super(name, mac, SERVICE, WRITE, NOTIFY);
    }

    @Override
    byte[] onWrite(byte[] value) {
        int step = writes++;
        if (step < ANSWERS.length) return ANSWERS[step];
        if (step == ANSWERS.length) notifyApp(SERVICE, NOTIFY, new byte[]{(byte) battery});
        return null;
    }
}

// Stand-in for an M3 lock device (no hardware here), on Robolectric's Bluetooth shadows: it decrypts each
// 16-byte frame with its 16-byte key (AES), answers the token, battery, key-password and unlock orders with
// encrypted frames, and records the frames it has read. Each token order hands out a new token, and an unlock
// frame opens the lock only when it carries the token handed out last on the same link.
package lockdevice;

import com.renvetix.blelibrary.utils.BLEUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class M3Lock extends SimLock {
    public final byte[] key;
    public final byte[] token = new byte[4];
    public final List<byte[]> received = new ArrayList<>();
    public int battery = 80;
    public byte unlockStatus = 0;
    public int unlocked;
    public String keyPassword;
    private boolean tokenHandedOut;

    public M3Lock(String name, String mac, byte[] key) {
        super(name, mac, BLEUtils.SERVICE_UUID, BLEUtils.WRITE_UUID, BLEUtils.NOTIFY_UUID);
        this.key = key;
        new Random().nextBytes(token);
    }

    /** The lock's key as the lock maker's list gives it: 32 hex characters. */
    public String keyHex() {
        StringBuilder builder = new StringBuilder();
        for (byte b : key) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    @Override
    void onLink() {
        tokenHandedOut = false;
    }

    @Override
    byte[] onWrite(byte[] value) {
        if (value.length != 16) {
            return null;
        }
        byte[] frame = aes(Cipher.DECRYPT_MODE, value);
        received.add(frame);
        int code = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
        byte[] reply;
        switch (code) {
            case 0x0601:
                new Random().nextBytes(token);
                tokenHandedOut = true;
                reply = new byte[]{0x06, 0x02, 12, token[0], token[1], token[2], token[3], 0, 1, 2, 0, 0, 0, 0, 0};
                break;
            case 0x0201:
                reply = new byte[]{0x02, 0x02, 1, (byte) battery};
                break;
            case 0xE401:
                keyPassword = new String(frame, 3, frame[2]);
                reply = new byte[]{(byte) 0xE4, 0x02, 1, 0};
                break;
            case 0x0501: {
                // The open-lock frame: the code, 0x06 and a 6-byte password, then the token.
                boolean tokenOk = tokenHandedOut && java.util.Arrays.equals(java.util.Arrays.copyOfRange(frame, 9, 13), token);
                if (unlockStatus == 0 && tokenOk) {
                    unlocked++;
                }
                reply = new byte[]{0x05, 0x02, 1, unlockStatus != 0 || tokenOk ? unlockStatus : 1};
                break;
            }
            default:
                reply = new byte[]{frame[0], (byte) (frame[1] + 1), 1, 0};
        }
        return aes(Cipher.ENCRYPT_MODE, java.util.Arrays.copyOf(reply, 16));
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Packs a six-byte password, a start time, an expiry and a password type into a SET_KEY_PASSWORD
 * order, and generates its string without token bytes. The 14-byte payload has no count byte:
 * password bytes 0 to 5, four start-time bytes, three expiry bytes, then the type.
 */
package com.renvetix.blelibrary.mode;

import com.renvetix.blelibrary.utils.ConvertUtils;

import java.util.Random;

/**
 * 添加临时密码指令
 */
public class SetTemporaryPasswordTxOrder extends TxOrder {
    private Random random = new Random();

    public SetTemporaryPasswordTxOrder(final byte[] password, final int passwordType,
            final long startupTime, final long expirationTime) {
        super(TYPE.SET_KEY_PASSWORD);
        // Converts milliseconds to seconds, so 90000 becomes 90; results outside int range wrap on
        // the cast.
        int startTime = (int) (startupTime / 1000L);
        // An expiry of zero or less stays 0. A positive one becomes whole minutes, so 120000 ms
        // gives 2 and 59999 ms gives 0.
        int endTime = 0;
        if (expirationTime > 0) {
            endTime = (int) (expirationTime / 60000L); // 单位：分钟
        }
        byte[] stopTimes = ConvertUtils.integerTo4Bytes(startTime); // 时间
        byte[] expirationTimes = ConvertUtils.integerTo3Bytes(endTime); // 过期时间

        // Each time array is added from its highest index down, so its byte order is reversed in
        // the payload.
        add(password[0], password[1], password[2], password[3], password[4], password[5], //
                stopTimes[3], stopTimes[2], stopTimes[1], stopTimes[0], //
                expirationTimes[2], expirationTimes[1], expirationTimes[0], //
                (byte) passwordType);
    }

    /**
     * This is the same as TxOrder.generateString but without the token loop.
     */
    @Override
    public String generateString() {
        StringBuilder builder = new StringBuilder();
        int n = getType().getValue();
        byte high = (byte) ((n >> 8) & 0xFF);
        byte low = (byte) (n & 0xFF);
        builder.append(formatByte2HexStr(high));
        builder.append(formatByte2HexStr(low));

        for (int i = 0; i < size(); i++) {
            builder.append(formatByte2HexStr(get(i)));
        }

        int count = builder.length() / 2;
        for (int i = count; i < 16; i++) {
            builder.append(formatByte2HexStr((byte) random.nextInt(Byte.MAX_VALUE)));
        }
        return builder.toString();
    }

}

/*
 * Builds a SET_WIFI_NAME order whose payload is the caller's byte array, with no count byte added.
 */
package com.renvetix.blelibrary.mode;

import java.util.Random;

/**
 * Description:设置WiFi名称
 */
public class SetWifiName extends TxOrder {
    private Random random = new Random();

    public SetWifiName(byte[] value) {
        super(Order.TYPE.SET_WIFI_NAME);
        add(value);
    }

    /**
     * Writes the type's high and low bytes, the payload and random padding, skipping TxOrder's
     * token bytes. Padding stops once half the builder length reaches 16, so a long name is kept
     * whole and gets no padding.
     */
    public String generateString() {
        StringBuilder builder = new StringBuilder();
        int n = getType().getValue();
        byte high = (byte) ((n >> 8) & 0xff);
        byte low = (byte) (n & 0xff);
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

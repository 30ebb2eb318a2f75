/*
 * Serves as the base for outgoing orders: a TYPE-tagged byte container on top of Order, whose
 * generateString turns the order into a command string. Each subclass constructor sets the payload
 * with add. generateString then writes the type as a high and a low byte, the payload, four bytes
 * of the shared GlobalParameterUtils token, and random padding until half the string length
 * reaches 16.
 */
package com.renvetix.blelibrary.mode;

import com.renvetix.blelibrary.utils.GlobalParameterUtils;

import java.util.Collection;
import java.util.Random;

/**
 * function: 蓝牙命令集合
 * 继承了容器，便于插入数据，写入命令 数组.等比较方便插入数据
 */

public class TxOrder extends Order {

    private Random random = new Random();

    public TxOrder(TYPE type) {
        super(type);
    }

    /**
     * These overrides only delegate to Order, so its behaviour is unchanged.
     */
    @Override
    public void add(byte value) {
        super.add(value);
    }

    @Override
    public void add(byte... values) {
        super.add(values);
    }

    @Override
    public void add(int position, byte value) {
        super.add(position, value);
    }

    @Override
    public void add(int position, byte... values) {
        super.add(position, values);
    }

    @Override
    public void remove(int position) {
        super.remove(position);
    }

    @Override
    public void addAll(Collection<? extends Byte> collection) {
        super.addAll(collection);
    }

    @Override
    public void clear() {
        super.clear();
    }

    public String generateString() {
        StringBuilder builder = new StringBuilder();
        int n = getType().getValue();
        // Example: a type value of 258 gives high byte 1 and low byte 2; bits above 16 are lost.
        byte high = (byte) ((n >> 8) & 0xff);
        byte low = (byte) (n & 0xff);
        builder.append(formatByte2HexStr(high));
        builder.append(formatByte2HexStr(low));

        for (int i = 0; i < size(); i++) {
            builder.append(formatByte2HexStr(get(i)));
        }
        // getToken() must return at least four bytes here, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++){
            builder.append(formatByte2HexStr(GlobalParameterUtils.getInstance().getToken()[i]));
        }

        // count is fixed before the loop, which then appends 16 - count values from nextInt(127),
        // each from 0 to 126; when count is 16 or more, nothing is added.
        int count = builder.length() / 2;
        for (int i = count; i < 16; i++) {
            builder.append(formatByte2HexStr((byte) random.nextInt(Byte.MAX_VALUE)));
        }
        return builder.toString();
    }

    /**
     * Each call regenerates the string, so the padding differs from call to call and the token is
     * read again.
     */
    @Override
    public String toString() {
        return "TxOrder [generateString()=" + generateString() + "]";
    }
}

/*
 * Builds a SET_PASSWORD order that carries the old and new six-character passwords, and generates
 * its string without token bytes. The payload has 13 bytes: count byte 0x0D (13), six old-password
 * characters, the byte 1, then six new-password characters, each char cast to a byte.
 */
package com.renvetix.blelibrary.mode;

import java.util.Random;

/**
 * Description:  修改密码指令
 */
public class SetPasswordTxOrder extends TxOrder {
    private Random random = new Random();

    public SetPasswordTxOrder(String defaultPassword, String newPassword) {
        super(Order.TYPE.SET_PASSWORD);
        // Both strings need at least six characters or the indexing throws; any extra characters
        // are dropped.
        char[] array = newPassword.toCharArray();
        char[] defArray = defaultPassword.toCharArray();
        add((byte) 0x0D,
                (byte) defArray[0], (byte) defArray[1], (byte) defArray[2], (byte) defArray[3],
                (byte) defArray[4], (byte) defArray[5],// 原密码
                (byte) 0x01,// 修改方式
                (byte) array[0], (byte) array[1], (byte) array[2], (byte) array[3], (byte) array[4], (byte) array[5]);// 新密码
    }

    /**
     * This matches TxOrder.generateString except that the four token bytes are not appended, so
     * the padding loop alone fills toward 16.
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

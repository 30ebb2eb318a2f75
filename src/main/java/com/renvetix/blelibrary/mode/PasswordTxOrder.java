/*
 * Uses the same six-character layout as OpenLockTxOrder (count byte 6, each char cast to a byte),
 * but the caller picks the order type; shorter passwords throw.
 */
package com.renvetix.blelibrary.mode;

public class PasswordTxOrder extends TxOrder {
    public PasswordTxOrder(TYPE type, String password) {
        super(type);
        char[] array = password.toCharArray();
        add((byte) 0x06, (byte) array[0], (byte) array[1],
                (byte) array[2], (byte) array[3], (byte) array[4], (byte) array[5]);
    }
}

/*
 * Builds an OPEN_LOCK order with count byte 6 and then the first six password characters, each
 * cast to a byte, so '1' gives 49.
 */
package com.renvetix.blelibrary.mode;

public class OpenLockTxOrder extends TxOrder {
    public OpenLockTxOrder(String password) {
        super(Order.TYPE.OPEN_LOCK);
        // Fewer than six characters throws ArrayIndexOutOfBoundsException, and any characters past
        // the sixth are ignored.
        char[] array = password.toCharArray();
        add((byte) 0x06, (byte) array[0], (byte) array[1],
                (byte) array[2], (byte) array[3], (byte) array[4], (byte) array[5]);
    }
}

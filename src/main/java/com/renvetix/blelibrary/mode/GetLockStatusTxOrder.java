/*
 * Builds a LOCK_STATUS order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

public class GetLockStatusTxOrder extends TxOrder {
    public GetLockStatusTxOrder() {
        super(Order.TYPE.LOCK_STATUS);
        add((byte) 1,(byte) 1);
    }
}

/*
 * Builds a RESET_LOCK order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 重置门锁指令
 */

public class ResetLockTxOrder extends TxOrder {
    public ResetLockTxOrder() {
        super(Order.TYPE.RESET_LOCK);
        add((byte) 1,(byte) 1);
    }
}

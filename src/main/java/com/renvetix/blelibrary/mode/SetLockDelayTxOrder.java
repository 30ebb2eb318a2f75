/*
 * Builds a SET_LOCK_DELAY order with count byte 1 and the value cast to one byte, so 300 becomes
 * 44.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:  设置开门耗时指令
 */

public class SetLockDelayTxOrder extends TxOrder {
    public SetLockDelayTxOrder(int value) {
        super(Order.TYPE.SET_LOCK_DELAY);
        add((byte) 1, (byte) value);
    }
}

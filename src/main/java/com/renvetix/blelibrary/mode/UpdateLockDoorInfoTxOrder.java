/*
 * Builds the UPDATE_LOCK_DOOR_INFO command. Java picks the non-varargs add(int, byte) for its two
 * bytes.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 重置门锁信息指令
 */
public class UpdateLockDoorInfoTxOrder extends TxOrder {
    public UpdateLockDoorInfoTxOrder() {
        super(Order.TYPE.UPDATE_LOCK_DOOR_INFO);
        add((byte) 1, (byte) 1);
    }
}

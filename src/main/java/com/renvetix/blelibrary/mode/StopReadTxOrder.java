/*
 * Builds a STOP_READ order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 停止读取指令
 */

public class StopReadTxOrder extends TxOrder {
    public StopReadTxOrder() {
        super(Order.TYPE.STOP_READ);
        add((byte) 1,(byte) 1);
    }
}

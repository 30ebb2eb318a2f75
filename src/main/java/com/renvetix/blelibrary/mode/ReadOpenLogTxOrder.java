/*
 * Builds a READ_OPEN_LOG order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 读取开锁记录指令
 */

public class ReadOpenLogTxOrder extends TxOrder {
    public ReadOpenLogTxOrder() {
        super(Order.TYPE.READ_OPEN_LOG);
        add((byte) 1,(byte) 1);
    }
}

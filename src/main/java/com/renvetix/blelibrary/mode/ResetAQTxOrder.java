/*
 * Builds a RESET_AQ order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 初始化Aq指令
 */

public class ResetAQTxOrder extends TxOrder {
    public ResetAQTxOrder() {
        super(Order.TYPE.RESET_AQ);
        add((byte) 1,(byte) 1);
    }
}

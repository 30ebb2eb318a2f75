/*
 * Builds the WRITE_CARD_NUMBER command. The two bytes go through Order.add(int, byte).
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 获取写卡Id指令
 */
public class WriteCardTxOrder extends TxOrder {
    public WriteCardTxOrder() {
        super(Order.TYPE.WRITE_CARD_NUMBER);
        add((byte) 1, (byte) 1);
    }
}

/*
 * Builds a TxOrder of type GET_BATTERY whose payload is the two bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

public class BatteryTxOrder extends TxOrder {
    public BatteryTxOrder() {
        super(Order.TYPE.GET_BATTERY);
        add((byte) 1,(byte) 1);
    }
}

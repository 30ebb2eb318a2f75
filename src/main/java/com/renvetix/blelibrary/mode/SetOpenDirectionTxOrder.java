/*
 * Builds a SET_OPEN_DIRECTION order with count byte 1 followed by the type argument cast to one
 * byte.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:设置开门方向指令
 */

public class SetOpenDirectionTxOrder extends TxOrder {
    public SetOpenDirectionTxOrder(int type) {
        super(Order.TYPE.SET_OPEN_DIRECTION);
        add((byte) 1, (byte) type);
    }
}

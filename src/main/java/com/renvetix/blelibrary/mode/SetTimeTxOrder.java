/*
 * Builds a SET_TIME order from the current epoch seconds, cast to int: count byte 4, then the four
 * converted bytes from index 3 down to 0.
 */
package com.renvetix.blelibrary.mode;

import com.renvetix.blelibrary.utils.ConvertUtils;

/**
 * function: 校准时间
 */

public class SetTimeTxOrder extends TxOrder {
    public SetTimeTxOrder() {
        super(Order.TYPE.SET_TIME);
        long second = System.currentTimeMillis() / 1000;
        byte[] bytes = ConvertUtils.integerTo4Bytes((int) second);
        add((byte) 0x04, bytes[3], bytes[2], bytes[1], bytes[0]);
    }
}

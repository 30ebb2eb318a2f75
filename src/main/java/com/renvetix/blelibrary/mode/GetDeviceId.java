/*
 * Builds a GET_DEVICE_ID order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 获取门锁逻辑id 指令
 */

public class GetDeviceId extends TxOrder {
    public GetDeviceId() {
        super(Order.TYPE.GET_DEVICE_ID);
        add((byte) 1,(byte) 1);
    }
}

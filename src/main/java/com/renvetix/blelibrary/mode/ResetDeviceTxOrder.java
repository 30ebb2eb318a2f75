/*
 * Builds a RESET_DEVICE order whose payload depends on the type argument. A type of 0 gives the
 * single byte 0, while 1, 2 and 4 give count byte 1 followed by that same value.
 */
package com.renvetix.blelibrary.mode;

/**
 * function: 初始化或复位设备指令
 */

public class ResetDeviceTxOrder extends TxOrder {
    public ResetDeviceTxOrder(int type) {
        super(Order.TYPE.RESET_DEVICE);
        switch (type) {
            case 0:
                //初始化门锁
                add(new byte[]{0x00});
                break;
            case 1:
                //复位门锁
                add((byte) 1,(byte) 1);
                break;
            case 2:
                add((byte) 1,(byte) 2);
                break;
            case 4:
                add((byte) 1,(byte) 4);
                break;
            // Any other type, such as 3, still builds the order but leaves its payload empty.
            default:
                //do nothing
                break;
        }
    }
}

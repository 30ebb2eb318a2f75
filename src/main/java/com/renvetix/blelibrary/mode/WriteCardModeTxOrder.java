/*
 * Builds a WRITE_CARD_MODE order from milliseconds. At one second or more, the payload is count
 * byte 6, two zero bytes, then the four seconds bytes from index 3 down to 0; below that, the
 * payload is empty.
 */
package com.renvetix.blelibrary.mode;

import com.renvetix.blelibrary.utils.ConvertUtils;

/**
 * function: 写入IC卡模式指令
 */

public class WriteCardModeTxOrder extends TxOrder {
    public WriteCardModeTxOrder(long value) {
        super(Order.TYPE.WRITE_CARD_MODE);
        // Example: 999 gives 0 seconds, so the empty add() branch runs; negative values do the
        // same.
        int second = (int) (value / 1000);
        if (second > 0) {
            byte[] bytes = ConvertUtils.integerTo4Bytes(second);
            add((byte) 0x06, (byte) 0, (byte) 0, bytes[3], bytes[2], bytes[1], bytes[0]);
        } else {
            add();
        }
    }
}

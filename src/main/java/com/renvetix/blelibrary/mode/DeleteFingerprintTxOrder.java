/*
 * Builds a DELETE_FINGERPRINT order with count byte 1 and the id cast to one byte, keeping its low
 * 8 bits.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:  删除波动密码指令
 */
public class DeleteFingerprintTxOrder extends TxOrder {
    public DeleteFingerprintTxOrder(int ids) {
        super(Order.TYPE.DELETE_FINGERPRINT);
        add((byte) 01, (byte) ids);
    }
}

/*
 * Builds a FINGERPRINT_CHECK order with payload 1, 1; the literal 01 is octal and equals 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:  波动密码校验指令
 */
public class FingerprintCheckTxOrder extends TxOrder {
    public FingerprintCheckTxOrder() {
        super(Order.TYPE.FINGERPRINT_CHECK);
        add((byte) 01, (byte) 01);
    }
}

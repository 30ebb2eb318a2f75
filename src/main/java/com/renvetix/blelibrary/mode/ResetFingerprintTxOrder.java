/*
 * Builds a RESET_FINGERPRINT order with payload 1, 1, where 01 is an octal literal for 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:  重置波动密码指令
 */
public class ResetFingerprintTxOrder extends TxOrder {
    public ResetFingerprintTxOrder() {
        super(Order.TYPE.RESET_FINGERPRINT);
        add((byte) 01, (byte) 01);
    }
}

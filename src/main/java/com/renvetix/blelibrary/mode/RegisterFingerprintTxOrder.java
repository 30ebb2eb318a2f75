/*
 * Builds a REGISTER_FINGERPRINT order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

public class RegisterFingerprintTxOrder extends TxOrder {
    public RegisterFingerprintTxOrder() {
        super(Order.TYPE.REGISTER_FINGERPRINT);
        add((byte) 1,(byte) 1);
    }
}

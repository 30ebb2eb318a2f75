/*
 * Builds a QUERY_FINGERPRINT order with payload 1, 1, where the octal literal 01 equals 1.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:  查询波动密码指令
 */
public class QueryFingerprintTxOrder extends TxOrder {
    public QueryFingerprintTxOrder() {
        super(Order.TYPE.QUERY_FINGERPRINT);
        add((byte) 01, (byte) 01);
    }
}

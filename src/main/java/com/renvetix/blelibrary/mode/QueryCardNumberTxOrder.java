/*
 * Builds a QUERY_ID_CARD_NUMBER order with the two payload bytes 1, 1.
 */
package com.renvetix.blelibrary.mode;

public class QueryCardNumberTxOrder extends TxOrder {
    public QueryCardNumberTxOrder() {
        super(Order.TYPE.QUERY_ID_CARD_NUMBER);
        add((byte) 1,(byte) 1);
    }
}

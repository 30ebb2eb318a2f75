/*
 * Builds a READ_CARD_MODE order; the argument-free add() call leaves the payload empty.
 */
package com.renvetix.blelibrary.mode;

public class CardReadStatusTxOrder extends TxOrder {
    public CardReadStatusTxOrder() {
        super(Order.TYPE.READ_CARD_MODE);
        add();
    }
}

/*
 * Builds a DELETE_CARD_BY_ID order with count byte 4 and then the card number's four bytes from
 * index 3 down to 0; a null or non-numeric string makes Long.parseLong throw.
 */
package com.renvetix.blelibrary.mode;

import com.renvetix.blelibrary.utils.ConvertUtils;

public class DeleteCardByIdTxOrder extends TxOrder {
    public DeleteCardByIdTxOrder(String cardNo) {
        super(Order.TYPE.DELETE_CARD_BY_ID);
        byte[] bytes = ConvertUtils.longTo4Bytes(Long.parseLong(cardNo));
        add((byte) 0x04, bytes[3], bytes[2], bytes[1], bytes[0]);
    }
}

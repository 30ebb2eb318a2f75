/*
 * Builds a SET_KEY_PASSWORD order with count byte 4 and then the first four bytes of the array; a
 * shorter array throws ArrayIndexOutOfBoundsException.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:  初始化密码指令
 */

public class SetKeyPasswordTxOrder extends TxOrder {
    public SetKeyPasswordTxOrder(byte[] password) {
        super(Order.TYPE.SET_KEY_PASSWORD);
        add((byte) 0x04, password[0], password[1], password[2], password[3]);
    }
}

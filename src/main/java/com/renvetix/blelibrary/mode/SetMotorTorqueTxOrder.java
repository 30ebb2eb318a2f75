/*
 * Builds a SET_MOTOR_TORQUE order with count byte 1 and the value's low 8 bits, so 256 becomes 0.
 */
package com.renvetix.blelibrary.mode;

/**
 * Description:设置电机扭力指令
 */

public class SetMotorTorqueTxOrder extends TxOrder {
    public SetMotorTorqueTxOrder(int value) {
        super(Order.TYPE.SET_MOTOR_TORQUE);
        add((byte) 1, (byte) value);
    }
}

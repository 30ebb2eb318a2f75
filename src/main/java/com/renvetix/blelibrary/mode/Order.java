/*
 * Holds a command type, whose numeric code comes from TYPE, and a growable list of data bytes that
 * subclasses fill through the add overloads. Subclasses turn the order into text through
 * generateString. The list grows only through the add methods and addAll, and shrinks only through
 * remove and clear.
 */
package com.renvetix.blelibrary.mode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * function: 指令基类，一个命令类型加上它的数据字节
 */
public abstract class Order {

    /**
     * 命令类型，值为发给门锁的命令码
     */
    public enum TYPE {
        /**
         * Each constant carries the 16-bit command code sent to the lock, which getValue returns.
         */
        GET_BATTERY(0x0201),
        OPEN_LOCK(0x0501),
        RESET_PASSWORD(0x0503),
        RESET_PASSWORD2(0x0504),
        RESET_LOCK(0x050C),
        LOCK_STATUS(0x050E),
        GET_TOKEN(0x0601),
        SET_TIME(0x0603),
        READ_OPEN_LOG(0x0607),
        STOP_READ(0x060A),
        GET_DEVICE_ID(0x060B),
        RESET_AQ(0x060D),
        SET_WIFI_NAME(0x1101),
        SET_WIFI_PASSWORD(0x1201),
        SET_PASSWORD(0xE101),
        DELETE_PASSWORD(0xE201),
        SET_KEY_PASSWORD(0xE401),
        RESET_DEVICE(0xE801),
        SET_OPEN_DIRECTION(0xE803),
        SET_MOTOR_TORQUE(0xE805),
        SET_LOCK_DELAY(0xE807),
        REGISTER_FINGERPRINT(0xF001),
        QUERY_FINGERPRINT(0xF101),
        DELETE_FINGERPRINT(0xF103),
        FINGERPRINT_CHECK(0xF303),
        RESET_FINGERPRINT(0xF401),
        WRITE_CARD_MODE(0xFC01),
        DELETE_CARD_BY_ID(0xFC0B),
        UPDATE_LOCK_DOOR_INFO(0xFC0E),
        WRITE_CARD_NUMBER(0xFC10),
        READ_CARD_MODE(0xFC12),
        QUERY_ID_CARD_NUMBER(0xFC15);

        private final int value;

        TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final TYPE type;
    /**
     * Boxed bytes kept in insertion order. They are read back through size and get.
     */
    private final List<Byte> datas = new ArrayList<>();

    public Order(TYPE type) {
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }

    public abstract String generateString();

    public void add(byte value) {
        datas.add(value);
    }

    public void add(byte... values) {
        for (byte value : values) {
            datas.add(value);
        }
    }

    /**
     * 两个字节的 add((byte) a, (byte) b) 会落到这里：位置超出现有数据时两个字节按顺序追加
     */
    public void add(int position, byte value) {
        // Example: with empty data, add((byte) 1, (byte) 1) appends both bytes and gives [1, 1].
        // With two bytes already present, add(1, x) only inserts x at index 1.
        if (position > datas.size()) {
            datas.add((byte) position);
            datas.add(value);
        } else {
            datas.add(position, value);
        }
    }

    /**
     * Puts the values at consecutive indexes starting at position, keeping their order. A position
     * past the end makes the list throw IndexOutOfBoundsException.
     */
    public void add(int position, byte... values) {
        for (int i = 0; i < values.length; i++) {
            datas.add(position + i, values[i]);
        }
    }

    public void remove(int position) {
        datas.remove(position);
    }

    public void addAll(Collection<? extends Byte> collection) {
        datas.addAll(collection);
    }

    public void clear() {
        datas.clear();
    }

    public int size() {
        return datas.size();
    }

    public byte get(int position) {
        return datas.get(position);
    }

    /**
     * Gives two upper-case hex digits; for example, (byte) 0x0A gives 0A. A negative byte is
     * formatted as its unsigned value, so -1 gives FF.
     */
    public static String formatByte2HexStr(byte byte0) {
        return String.format("%02X", byte0);
    }
}

/*
 * Converts integers to big-endian byte arrays and a byte to its bit string. BytesToLong reads its
 * array least significant byte first, so it does not invert integerTo4Bytes.
 */
package com.renvetix.blelibrary.utils;

/**
 * function: 数据转换工具，多字节数组均为高位在前
 */
public class ConvertUtils {

    public static byte[] longTo4Bytes(long value) {
        // Only the low 32 bits survive the cast.
        return integerTo4Bytes((int) value);
    }

    public static byte[] integerTo4Bytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] integerTo3Bytes(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 一个字节的8位，高位在前
     */
    public static String getBit(byte value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            builder.append((value >> i) & 1);
        }
        return builder.toString();
    }

    /**
     * 4个字节按线上顺序（低位在前）组成的数值
     */
    public static long BytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            // Walks from the last byte: {0x01, 0x02} gives 0x0201 = 513, and the mask stops sign
            // extension.
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    public static String bytes2HexString(byte[] bytes) {
        return CMDUtils.toHexString(bytes);
    }
}
